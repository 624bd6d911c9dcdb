/*
 * Implements ResourcesRepository by forwarding each call to the wrapped Android Resources. The
 * vararg format arguments are spread into getQuantityString, so each one becomes its own format
 * argument.
 */
package app.resources2

import android.content.res.Resources
import app.domain.repository.resources.ResourcesRepository

class ResourcesStringProvider(private val resources: Resources) : ResourcesRepository {
	override fun getQuantityString(
		resourceId: Int,
		quantity: Int,
		vararg formatArgs: Any
	) = resources.getQuantityString(resourceId, quantity, *formatArgs)

	override fun getBoolean(resourceId: Int) = resources.getBoolean(resourceId)

	override fun getInt(resourceId: Int) = resources.getInteger(resourceId)

	override fun getString(resourceId: Int) = resources.getString(resourceId)
}
