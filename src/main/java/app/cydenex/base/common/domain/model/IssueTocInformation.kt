package app.cydenex.base.common.domain.model

/**
 * An issue's table of contents.
 */
data class IssueTocInformation(val issueId: Int, val articles: List<Article>) {
    data class Article(val id: Int, val title: String, val page: Int)
}
