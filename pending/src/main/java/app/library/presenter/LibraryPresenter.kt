package app.library.presenter

import app.library.model.DownloadStatus
import app.library.model.IssueItem
import app.magazine.profile.interactor.BookmarksInteractor
import app.magazine.profile.interactor.IssuesInteractor
import app.magazine.profile.interactor.CalnovoSdkInteractor
import com.calnovo.common.domain.exception.CalnovoErrorType.CheckoutExpiredException
import com.calnovo.common.domain.exception.CalnovoErrorType.MobileDataDownloadNotAllowed
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

class LibraryPresenter {
    class IgnoreErrorHandler constructor() : (Throwable) -> Unit  {
        override fun invoke(it: Throwable) {
            // Ignore error, do not retry the operation or anything.
        }
    }
    private suspend fun downloadIssueCoroutine(realIssueItem: IssueItem) {
            calnovoSdkInteractor.downloadIssue(
                realIssueItem.issueId,
                realIssueItem.isCheckout
            )
    }
    open inner class OnDownloadCompleted(private val realIssueItem: IssueItem, issueItem: IssueItem) : (Unit) -> Unit  {
        override fun invoke(it: Unit) {
            realIssueItem.downloadStatus = DownloadStatus.Completed
            onItemsChanged()
        }
    }
    open inner class DownloadErrorHandler(private val realIssueItem: IssueItem, issueItem: IssueItem) : (Throwable) -> Unit  {
        override fun invoke(it: Throwable) {
            if (it is CheckoutExpiredException) {
                realIssueItem.downloadStatus = DownloadStatus.Failed
                view.showUserOfflineForReadingACheckoutError()
                onItemsChanged()
            } else if (it is MobileDataDownloadNotAllowed) {

                // Set before the Queued check so this item is never counted as still waiting.
                realIssueItem.downloadStatus = DownloadStatus.ForbiddenByPreferences

                val issueItems = getItemsToDownloadList()
                // The forbidden-by-preferences error appears only once no item is still Queued, so
                // a batch rejected for mobile data shows a single message after its last item.
                if (issueItems.none { item -> item.downloadStatus == DownloadStatus.Queued }) {
                    view.showForbiddenDownloadByUserPreferencesError(realIssueItem)
                }
                onItemsChanged()
            } else {
                launchHideErrorCoroutine(realIssueItem.publicationId, realIssueItem.issueId)
                realIssueItem.downloadStatus = DownloadStatus.Failed
                onItemsChanged()
            }
        }
    }
    private suspend fun fetchLibraryItemsCoroutine(showLoadingStatus: Boolean) {
        try {
            if (showLoadingStatus) {
                bookmarksInteractor.syncBookmarks()
            }
            val bookmarksQueue = bookmarksInteractor.getBookmarksLocally()
            val issuesFlow = issuesInteractor.fetchIssues(!showLoadingStatus)
                .catch { exception ->
                    withContext(coroutineDispatchers.io()) {
                        handleFetchIssuesException(exception)
                    }
                }
            // Flow.catch only handles upstream failures; errors thrown here, or by the bookmark
            // calls, fall to the outer catch.
            issuesFlow.collect { fetchedIssues ->
                allItems = fetchedIssues + bookmarksQueue

                withContext(coroutineDispatchers.io()) {
                    // Both checks run before onItemsChanged so the view gets the updated items.
                    checkRevokedIssues()
                    checkHiddenIssues()

                    onItemsChanged()
                }
            }
        } catch (exception: Exception) {
            withContext(coroutineDispatchers.io()) {
                handleFetchIssuesException(exception)
            }
        }
    }
    private suspend fun hideErrorDelayCoroutine() {
        // Three seconds.
        delay(3000L)
    }
    /**
     * Progress goes back to 0 along with NotDownloaded.
     */
    private fun resetDownloadProgressCoroutine(issueId: Int) = updateIssueViewDownloadStatus(
        issueId, DownloadStatus.NotDownloaded, 0F)
}
