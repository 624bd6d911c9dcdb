/*
 * Reads app resources by id: plural strings with format arguments, booleans, integers and strings.
 */
package app.domain.repository.resources

interface ResourcesRepository {
	fun getQuantityString(resourceId: Int, quantity: Int, vararg formatArgs: Any): String

	fun getBoolean(resourceId: Int): Boolean

	fun getInt(resourceId: Int): Int

	fun getString(resourceId: Int): String
}
