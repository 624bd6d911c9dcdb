package app.magazine.profile.repository

import com.calnovo.sdk.domain.model.external.IssueInformation

/**
 * The reader SDK: issues on the device, downloads and the reader.
 */
interface CalnovoSdkRepository {
    suspend fun getIssuesInformation(): MutableList<IssueInformation>
    suspend fun getIssueFileSize(issueId: Int): Long
    suspend fun deleteIssues(issueIds: List<Int>, deleteOnlyDownloadData: Boolean)
    suspend fun openArticle(issueId: Int, articleId: Int)
    suspend fun openReader(issueId: Int)
    suspend fun cancelDownload(issueId: Int)
}
