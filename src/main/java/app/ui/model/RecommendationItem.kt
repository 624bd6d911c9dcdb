/*
 * A recommended publication, given by its id and display name.
 */
package app.ui.model

data class RecommendationItem(val publicationId: Int, val name: String)
