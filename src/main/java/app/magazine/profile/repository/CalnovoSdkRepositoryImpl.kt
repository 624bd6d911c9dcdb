/*
 * Forwards each repository call one to one to the CalnovoSdk it was given. getIssuesInformation
 * copies the SDK's list with toMutableList, so callers may change the result without touching the
 * list the SDK returned.
 */
package app.magazine.profile.repository

import com.calnovo.sdk.CalnovoSdk

/**
 * The reader SDK behind the repository.
 */
class CalnovoSdkRepositoryImpl(private val calnovoSdk: CalnovoSdk) : CalnovoSdkRepository {
    override suspend fun getIssuesInformation() = calnovoSdk.getIssuesInformation().toMutableList()

    override suspend fun getIssueFileSize(issueId: Int) = calnovoSdk.getIssueFileSize(issueId)

    override suspend fun deleteIssues(issueIds: List<Int>, deleteOnlyDownloadData: Boolean) =
        calnovoSdk.deleteIssues(issueIds, deleteOnlyDownloadData)

    override suspend fun openArticle(issueId: Int, articleId: Int) = calnovoSdk.openArticle(issueId, articleId)

    override suspend fun openReader(issueId: Int) = calnovoSdk.openReader(issueId)

    override suspend fun cancelDownload(issueId: Int) = calnovoSdk.cancelDownload(issueId)
}
