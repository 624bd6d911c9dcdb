/*
 * Builds the library's issue list for the presentation layer by combining issue rows from the
 * local database with download details from the SDK repository, and optionally with rows from the
 * remote loader. Every path runs through toIssueItemsList, which converts table rows and then sets
 * size and download status from the matching SDK entry. It also reads and saves the library sort
 * type, and removes hidden or revoked issues from both the database and the SDK's downloaded data.
 */
package app.magazine.profile.interactor

import app.library.model.DownloadStatus
import app.core.base.presentation.common.library.model.IssueItem
import app.core.base.presentation.common.library.model.SortType
import app.magazine.profile.repository.LibraryConfigurationRepository
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import app.magazine.profile.repository.CalnovoSdkRepository
import app.cydenex.webservice.model.IssueState
import com.calnovo.baseapplication.common.data.database.mapper.CydenexDatabaseConverter
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable
import com.calnovo.sdk.domain.model.external.IssueInformation
import com.calnovo.sdk.domain.repository.ConnectivityRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class LibraryIssuesInteractorImpl(
    private val libraryIssuesLoaderInteractor: LibraryIssuesLoaderInteractor,
    private val libraryConfigurationRepository: LibraryConfigurationRepository,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository,
    private val connectionRepository: ConnectivityRepository,
    private val calnovoSdkRepository: CalnovoSdkRepository
) : IssuesInteractor {

    /**
     * The flow emits up to two lists: the local one first, if it is not empty, and then the remote
     * one. If the device is offline and there is no local data, it emits nothing.
     */
    override suspend fun fetchIssues(locally: Boolean): Flow<List<IssueItem>> = flow {
        val issuesInformation = calnovoSdkRepository.getIssuesInformation()
        val localData = newsstandsDatabaseRepository.getActiveLibraryIssues()
        val currentClippedItems = localData.toIssueItemsList(issuesInformation)
        if (currentClippedItems.isNotEmpty()) {
            emit(currentClippedItems)
        }
        // A locally value of true skips the network even when connected, so callers get only
        // database contents.
        if (connectionRepository.isConnected && !locally) {
            val remoteData = libraryIssuesLoaderInteractor.loadLibraryIssues()
            emit(remoteData.toIssueItemsList(issuesInformation))
        }
    }

    /**
     * Returns null when the database has no row for this issue and publication pair. Otherwise it
     * converts a one-element list and returns its first item.
     */
    override suspend fun getIssueItem(issueId: Int, publicationId: Int): IssueItem? {
        val issueTable = newsstandsDatabaseRepository.getLibraryIssueBy(issueId, publicationId)
        return if (issueTable != null) {
            val libraryIssues = listOf(issueTable)
            val issuesInformation = calnovoSdkRepository.getIssuesInformation()
            return libraryIssues.toIssueItemsList(issuesInformation).first()
        } else {
            null
        }
    }

    override fun getSortTypeFilter(): SortType =
        libraryConfigurationRepository.getLibrarySortType()

    override fun saveSortTypeFilter(sorting: SortType) =
        libraryConfigurationRepository.saveMyLibrarySortType(sorting)

    suspend fun List<LibraryIssueTable>.toIssueItemsList(issuesInformation: MutableList<IssueInformation>): List<IssueItem> {
        val filteredLibraryIssues =
            CydenexDatabaseConverter.convertLibraryIssueTableToPresentationObject(this)
        // An item is matched only when both issueId and publicationId are equal. Items with no SDK
        // entry keep whatever size and status the converter gave them.
        issuesInformation.map { item: IssueInformation ->
            filteredLibraryIssues.filter { item.issueId == it.issueId && item.publicationId == it.publicationId }
                .forEach { result ->
                    if (item.isFullDownloaded) {
                        val size = calnovoSdkRepository.getIssueFileSize(item.issueId)
                        // The size is divided by 1024 twice and then truncated. For example,
                        // 5,767,168 becomes 5.5 and is stored as 5.
                        result.size = (size / 1024f / 1024f).toLong()
                        result.downloadStatus = DownloadStatus.Completed
                    } else {
                        result.downloadStatus =
                            DownloadStatus.NotDownloaded
                    }
                }
        }
        return filteredLibraryIssues
    }

    override suspend fun updateHiddenIssues(): List<LibraryIssueTable> {
        val issuesUpdated = newsstandsDatabaseRepository.getHiddenIssues()
        // The rows are read before the delete, so the returned list still holds the removed
        // issues. Rows are matched by the enum's ordinal, so reordering IssueState would change
        // which rows are deleted.
        newsstandsDatabaseRepository.deleteIssuesBy(IssueState.HIDDEN.ordinal)
        val issuesUpdatedIds = issuesUpdated.map { item -> item.issueId }
        calnovoSdkRepository.deleteIssues(issuesUpdatedIds, deleteOnlyDownloadData = true)
        return issuesUpdated
    }

    /**
     * This does the same as updateHiddenIssues, but for the REVOKED state. Only the SDK's
     * downloaded data for these ids is removed.
     */
    override suspend fun updateRevokedIssues(): List<LibraryIssueTable> {
        val issuesUpdated = newsstandsDatabaseRepository.getRevokedIssues()
        newsstandsDatabaseRepository.deleteIssuesBy(IssueState.REVOKED.ordinal)
        val issuesUpdatedIds = issuesUpdated.map { item -> item.issueId }
        calnovoSdkRepository.deleteIssues(issuesUpdatedIds, deleteOnlyDownloadData = true)
        return issuesUpdated
    }
}
