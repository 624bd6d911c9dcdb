package app.reader.base.common.presentation.library.presenter

import app.reader.base.common.domain.sync.listener.SyncServiceConnectionListener
import app.reader.base.common.presentation.library.model.DownloadStatus
import com.calnovo.baseapplication.common.presentation.library.service.LibrarySyncService
import com.calnovo.baseapplication.common.presentation.library.view.fragment.SyncStatus
import com.calnovo.baseapplication.common.presentation.library.view.fragment.ViewState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LibraryPresenter {

    /**
     * Starts hiding the error, resets progress on the io dispatcher, and records the download as
     * stopped.
     */
    private suspend fun onErrorCoroutine(publicationId: Int, issueId: Int) {
        launchHideErrorCoroutine(
            publicationId = publicationId,
            issueId = issueId
        )
        withContext(coroutineDispatchers.io()) {
            resetDownloadProgressCoroutine(issueId)
        }
        libraryTracker.trackActionDownloadStopped(publicationId, issueId)
    }

    // Hands the updated item back to the caller's variable, then waits before finishing.
    private suspend fun issueCompletedCoroutine(issueId: Int, onIssueItemUpdated: (IssueItem?) -> Unit) {
        withContext(coroutineDispatchers.io()) {
            // The callback runs on the io dispatcher, not the caller's.
            onIssueItemUpdated(
                updateIssueViewDownloadStatus(issueId, DownloadStatus.DownloadedStatus)
            )
        }
        // The caller resumes 3000 ms (3 s) after the item is marked downloaded.
        delay(3000L)
    }

    private suspend fun issueStartedCoroutine(issueId: Int, publicationId: Int) {
        withContext(coroutineDispatchers.io()) {
            updateIssueViewDownloadStatus(
                issueId = issueId,
                downloadStatus = DownloadStatus.Downloading,
                percent = 0.01f
            )
        }
        libraryTracker.trackActionDownloadStarted(publicationId, issueId)
    }

    private suspend fun issueStoppedCoroutine(issueId: Int, publicationId: Int) {
        withContext(coroutineDispatchers.io()) {
            updateIssueViewDownloadStatus(
                issueId = issueId,
                downloadStatus = DownloadStatus.Downloading,
                percent = 0.0f
            )
        }
        libraryTracker.trackActionDownloadStopped(publicationId, issueId)
    }

    /**
     * This expression body returns whatever updateIssueViewDownloadStatus returns.
     */
    private suspend fun pauseCoroutine(issueId: Int) =
        withContext(coroutineDispatchers.io()) {
            updateIssueViewDownloadStatus(
                issueId = issueId,
                downloadStatus = DownloadStatus.Downloading,
                percent = 0.0f
            )
        }

    private suspend fun progressCoroutine(issueId: Int, issuePercent: Float) {
        withContext(coroutineDispatchers.io()) {
            updateIssueViewDownloadStatus(
                issueId = issueId,
                downloadStatus = DownloadStatus.Downloading,
                percent = issuePercent
            )
            // This runs inside the io context, so the view is called off the caller's dispatcher
            // on every progress tick.
            view.dismissForbiddenDialogError()
        }
    }

    private inner class SyncServiceConnectionHandler : SyncServiceConnectionListener {

        @Override
        override fun onSyncServiceConnected() {
            // Listeners are attached only once the service connects, and each connection attaches
            // new instances.
            syncLibraryServiceRepository.setOnSyncErrorListener(SyncErrorListener())
            syncLibraryServiceRepository.setOnSyncSuccessListener(SyncSuccessListener())
            syncLibraryServiceRepository.setOnSyncStartedListener(SyncStartedListener())
        }
    }

    private inner class SyncErrorListener : LibrarySyncService.OnSyncErrorListener {

        @Override
        override fun onSyncError() {
            view.render(ViewState.Status(SyncStatus.ERROR))
        }
    }

    private inner class SyncSuccessListener : LibrarySyncService.OnSyncSuccessListener {

        @Override
        override fun onSyncSuccess() {
            view.render(ViewState.Status(SyncStatus.SYNCED))
            // The status is rendered as SYNCED before the items are fetched again.
            fetchLibraryItems()
        }
    }

    private inner class SyncStartedListener : LibrarySyncService.OnSyncStartedListener {

        @Override
        override fun onSyncStarted() {
            // Cached items are dropped before SYNCING is shown, so stale items are not kept
            // through a sync.
            allItems = listOf()
            view.render(ViewState.Status(SyncStatus.SYNCING))
        }
    }
}
