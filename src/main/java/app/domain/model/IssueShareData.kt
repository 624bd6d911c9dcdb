/*
 * Ids and names of a shared issue: the ids form the link and the names form the text.
 */
package app.domain.model

data class IssueShareData(val issueId: Int, val issueName: String, val publicationId: Int, val publicationName: String)
