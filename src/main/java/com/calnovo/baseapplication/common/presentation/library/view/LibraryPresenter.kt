/*
 * Holds the library's items in memory and derives each tab's list from them: issues filtered by
 * publication and by archive or download state, then searched and sorted, plus the bookmarks.
 * Every change to the items, the query or the sort goes through onItemsChanged, which renders
 * Loaded and each tab's empty state on the main thread. Loading either asks the bound sync service
 * for a full sync, whose listeners clear the items and fetch them again, or reads the stored
 * issues and bookmarks. Downloads are started here and then followed through the SDK's listener,
 * which updates status and progress on the io dispatcher.
 */
package com.calnovo.baseapplication.common.presentation.library.view

import android.app.Activity
import android.os.Looper
import app.analytics.tracker.LibraryTracker
import app.common.coroutines.CoroutineDispatchers
import app.core.base.presentation.common.library.model.IssueItem
import app.core.base.presentation.common.library.model.LibraryItem
import app.core.base.presentation.common.library.model.SortType
import app.cydenex.base.common.data.webservice.model.response.ArchivedItem
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.cydenex.webservice.model.IssueState
import app.domain.repository.user.UserManagerRepository
import app.library.model.DownloadStatus
import app.magazine.profile.interactor.BookmarksInteractor
import app.magazine.profile.interactor.CalnovoSdkInteractor
import app.magazine.profile.interactor.IssuesInteractor
import app.magazine.profile.interactor.MagazineProfileInteractor
import app.magazine.profile.repository.CalnovoSdkRepository
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import app.reader.base.common.domain.sync.listener.SyncServiceConnectionListener
import com.calnovo.baseapplication.common.presentation.home.view.activity.HomeActivity
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable
import com.calnovo.baseapplication.common.presentation.library.service.LibrarySyncService
import com.calnovo.baseapplication.common.presentation.library.service.SyncLibraryServiceRepository
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryErrorType
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryStatus
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab
import com.calnovo.baseapplication.common.presentation.library.view.fragment.SyncStatus
import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoErrorType.CheckoutExpiredException
import com.calnovo.common.domain.exception.CalnovoErrorType.MobileDataDownloadNotAllowed
import com.calnovo.common.domain.exception.CalnovoException
import com.calnovo.core.presentation.base.presenter.BasePresenter
import com.calnovo.sdk.CalnovoSdk
import com.calnovo.sdk.domain.model.external.Bookmark
import com.clean.eating.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The library screen's presenter: the user's issues and bookmarks split into tabs, sorted,
 * searched and selected; downloads, archiving, deletion, the sync service and the reader.
 */
class LibraryPresenter(
    private val view: LibraryView,
    private val activity: Activity,
    private val calnovoSdkInteractor: CalnovoSdkInteractor,
    private val bookmarksInteractor: BookmarksInteractor,
    private val issuesInteractor: IssuesInteractor,
    private val magazineProfileInteractor: MagazineProfileInteractor,
    private val calnovoSdkRepository: CalnovoSdkRepository,
    private val calnovoSdk: CalnovoSdk,
    private val newsstandsApiRepository: NewsstandsApiRepository,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository,
    private val userManagerRepository: UserManagerRepository,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val libraryTracker: LibraryTracker,
    private val syncLibraryServiceRepository: SyncLibraryServiceRepository
) : BasePresenter {

    class IgnoreErrorHandler constructor() : (Throwable) -> Unit  {
        override fun invoke(it: Throwable) {
            // Ignore error, do not retry the operation or anything.
        }
    }
    /**
     * Suspends until the SDK's download returns; a thrown exception reaches the catch blocks in
     * downloadIssueItem.
     */
    private suspend fun downloadIssueCoroutine(realIssueItem: IssueItem) {
            calnovoSdkInteractor.downloadIssue(
                realIssueItem.issueId,
                realIssueItem.isCheckout
            )
    }
    /**
     * Invoked when downloadIssueCoroutine returns without throwing; Completed moves the item into
     * the downloaded tab.
     */
    open inner class OnDownloadCompleted(private val realIssueItem: IssueItem, issueItem: IssueItem) : (Unit) -> Unit  {
        override fun invoke(it: Unit) {
            realIssueItem.downloadStatus = DownloadStatus.Completed
            onItemsChanged()
        }
    }
    /**
     * Handles errors by type: an expired checkout fails at once, a mobile-data refusal waits for
     * the rest of the batch, and anything else fails and goes back to NotDownloaded three seconds
     * later.
     */
    open inner class DownloadErrorHandler(private val realIssueItem: IssueItem, issueItem: IssueItem) : (Throwable) -> Unit  {
        override fun invoke(it: Throwable) {
            if (it is CheckoutExpiredException) {
                realIssueItem.downloadStatus = DownloadStatus.Failed
                view.showUserOfflineForReadingACheckoutError()
                onItemsChanged()
            } else if (it is MobileDataDownloadNotAllowed) {

                // Set before the Queued check so this item is never counted as still waiting.
                realIssueItem.downloadStatus = DownloadStatus.ForbiddenByPreferences

                // This checks every issue in memory, not only this batch; for example, with three
                // issues queued and all refused, only the last of them to fail finds no Queued
                // item and shows the error.
                val issueItems = getItemsToDownloadList()
                // The forbidden-by-preferences error appears only once no item is still Queued, so
                // a batch rejected for mobile data shows a single message after its last item.
                if (issueItems.none { item -> item.downloadStatus == DownloadStatus.Queued }) {
                    view.showForbiddenDownloadByUserPreferencesError(realIssueItem)
                }
                onItemsChanged()
            } else {
                // The launched coroutine waits three seconds and then resets the item to
                // NotDownloaded with progress 0, so Failed shows until then.
                launchHideErrorCoroutine(realIssueItem.publicationId, realIssueItem.issueId)
                realIssueItem.downloadStatus = DownloadStatus.Failed
                onItemsChanged()
                // Only a CalnovoException of type NetworkError counts as a network failure; any
                // other error is shown as unexpected.
                if (it is CalnovoException && it.errorType is CalnovoErrorType.NetworkError) view.showDownloadNetworkError(it, realIssueItem)
                else view.showDownloadUnexpectedError(it, realIssueItem)
            }
        }
    }
    /**
     * True means a forced refresh: bookmarks are synced first and fetchIssues gets false;
     * otherwise fetchIssues gets true.
     */
    private suspend fun fetchLibraryItemsCoroutine(showLoadingStatus: Boolean) {
        try {
            if (showLoadingStatus) {
                bookmarksInteractor.syncBookmarks()
            }
            // Bookmarks are read once; every emission of the issues flow is joined with this same
            // snapshot.
            val bookmarksQueue = bookmarksInteractor.getBookmarksLocally()
            // The flow may emit more than once, and each emission replaces allItems entirely.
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

                // This runs off the main looper, so onItemsChanged re-dispatches itself to the
                // main scope.
                withContext(coroutineDispatchers.io()) {
                    // Both checks run before onItemsChanged so the view gets the updated items.
                    checkRevokedIssues()
                    checkHiddenIssues()

                    onItemsChanged()
                }
            }
        } catch (exception: Exception) {
            // handleFetchIssuesException switches to main and sets fetchFailed, so
            // fetchLibraryItems skips its final render.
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


    /**
     * Starts hiding the error, resets progress on the io dispatcher, and records the download as
     * stopped.
     */
    private suspend fun onErrorCoroutine(publicationId: Int, issueId: Int) {
        // The delayed reset is launched and not awaited; the reset below sets NotDownloaded at
        // once, and the delayed one repeats it three seconds later.
        launchHideErrorCoroutine(
            publicationId = publicationId,
            issueId = issueId
        )
        withContext(coroutineDispatchers.io()) {
            resetDownloadProgressCoroutine(issueId)
        }
        // The stop is tracked after the item has been reset.
        libraryTracker.trackActionDownloadStopped(publicationId, issueId)
    }

    // Hands the updated item back to the caller's variable, then waits before finishing.
    private suspend fun issueCompletedCoroutine(issueId: Int, onIssueItemUpdated: (IssueItem?) -> Unit) {
        withContext(coroutineDispatchers.io()) {
            // The callback runs on the io dispatcher, not the caller's.
            onIssueItemUpdated(
                updateIssueViewDownloadStatus(issueId, DownloadStatus.Completed)
            )
        }
        // The caller resumes 3000 ms (3 s) after the item is marked downloaded.
        delay(3000L)
    }

    /**
     * A start that arrives after completion is dropped by the guard in
     * updateIssueViewDownloadStatus; progress starts at 0.01.
     */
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

    /**
     * A stop resets to NotDownloaded with progress 0 even after completion, because the guard only
     * blocks Downloading.
     */
    private suspend fun issueStoppedCoroutine(issueId: Int, publicationId: Int) {
        withContext(coroutineDispatchers.io()) {
            updateIssueViewDownloadStatus(
                issueId = issueId,
                downloadStatus = DownloadStatus.NotDownloaded,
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

    /**
     * Each tick sets Downloading with the SDK's percent; ticks that come after Completed are
     * dropped by the guard.
     */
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

    /**
     * Passed to bind in init and called from the service connection once the service is bound.
     */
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
            // Only the status changes: the items were cleared when the sync started, so the tabs
            // stay empty until the next fetch.
            view.render(LibraryStatus.SyncChanged(SyncStatus.ERROR))
        }
    }

    private inner class SyncSuccessListener : LibrarySyncService.OnSyncSuccessListener {

        @Override
        override fun onSyncSuccess() {
            view.render(LibraryStatus.SyncChanged(SyncStatus.SYNCED))
            // Items read from the store while the sync ran (a bookmark event's fetch) are dropped too.
            allItems = listOf()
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
            view.render(LibraryStatus.SyncChanged(SyncStatus.SYNCING))
        }
    }

    // ------------------------------------------------------------------------------- state

    private val scope = CoroutineScope(coroutineDispatchers.main())
    /**
     * Bumped on every assignment to allItems; fetchLibraryItems compares it to tell whether a
     * fetch already replaced the items.
     */
    private var itemsVersion = 0
    /**
     * Set by handleFetchIssuesException and cleared at the start of each fetch.
     */
    private var fetchFailed = false
    /**
     * Only assignment bumps the version; changing fields of the items in place does not.
     */
    private var allItems: List<LibraryItem> = listOf()
        set(value) {
            field = value
            itemsVersion++
        }
    /**
     * Null means all publications; loadMyLibrary sets it only from a non-null id, and nothing here
     * clears it.
     */
    private var publicationId: Int? = null
    /**
     * loadMyLibrary compares against this to detect a login or logout since the last load.
     */
    private var loadedUserId = userManagerRepository.getUserId()
    /**
     * toggleBulkMode returns early when asked for the state it already has.
     */
    private var bulkMode = false

    init {
        // Binding starts at construction; the sync listeners are attached only once the service
        // connects.
        syncLibraryServiceRepository.bind(SyncServiceConnectionHandler())
    }

    /** The screen is gone: its work stops and the sync service is let go. */
    fun onDestroy() {
        // Cancelling the scope stops this presenter's coroutines before the SDK listener and the
        // service are released.
        scope.cancel()
        unregisterDownloadListener()
        syncLibraryServiceRepository.unbind()
    }

    /**
     * Read from storage at construction; each assignment saves the value and refreshes the tabs.
     */
    var sortingSelected: SortType = issuesInteractor.getSortTypeFilter()
        set(value) {
            field = value
            issuesInteractor.saveSortTypeFilter(value)
            onItemsChanged()
        }

    /**
     * Each assignment refreshes the tabs at once, with no debounce.
     */
    var searchQuery: String = ""
        set(value) {
            field = value
            onItemsChanged()
        }

    private val issues: List<IssueItem>
        get() = allItems.filterIsInstance<IssueItem>().filter { publicationId == null || it.publicationId == publicationId }

    private fun List<IssueItem>.searchedAndSorted(): List<LibraryItem> {
        // Matches the issue name or the publication name, ignoring case; an empty query keeps
        // every issue.
        val found = filter { searchQuery.isEmpty() || it.name.contains(searchQuery, true) || it.publicationName.contains(searchQuery, true) }
        return when (sortingSelected) {
            // Default keeps the fetched order.
            SortType.Default -> found
            SortType.Newest -> found.sortedByDescending { it.coverDate }
            // Sorted by publication name, then newest first within it; for example B March, A
            // January, A May come out as A May, A January, B March.
            SortType.ByPublication -> found.sortedWith(compareBy<IssueItem> { it.publicationName }.thenByDescending { it.coverDate })
        }
    }

    /**
     * Every non-archived issue, downloaded or not; archived issues appear only in the archived
     * tab.
     */
    val dataSet: List<LibraryItem> get() = issues.filter { !it.isArchived }.searchedAndSorted()
    /**
     * Includes downloaded issues that are archived.
     */
    val downloadedDataSet: List<LibraryItem>
        get() = issues.filter { it.downloadStatus == DownloadStatus.Completed }.searchedAndSorted()
    val archivedDataSet: List<LibraryItem> get() = issues.filter { it.isArchived }.searchedAndSorted()
    /**
     * Bookmarks match on their title only, keep their fetched order and ignore the publication
     * filter.
     */
    val bookmarksDataSet: List<LibraryItem>?
        get() = allItems.filter { item -> item.bookmarkItem?.let { searchQuery.isEmpty() || it.title.contains(searchQuery, true) } == true }

    /**
     * Falls back to the first position when the pager reports none.
     */
    fun getLibraryTabId(): LibraryTab = view.getLibraryTabIdByPosition(view.getViewPagerPosition() ?: 0)

    private fun currentDataSet(): List<LibraryItem> = when (getLibraryTabId()) {
        LibraryTab.ISSUES -> dataSet
        LibraryTab.DOWNLOADED -> downloadedDataSet
        LibraryTab.ARCHIVED -> archivedDataSet
        LibraryTab.BOOKMARKS -> bookmarksDataSet.orEmpty()
    }

    /**
     * Only the visible tab's selected issues count, so selections in other tabs are left out.
     */
    private fun selectedIssues() = currentDataSet().filterIsInstance<IssueItem>().filter { it.isSelected }

    /** Hands the data sets to the view, then the empty state of each tab; always on the main thread. */
    private fun onItemsChanged() {
        // A call from another thread re-posts itself to the main scope and returns at once, so the
        // view is updated later on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            launch { onItemsChanged() }
            return
        }
        view.render(LibraryStatus.Loaded)
        val searching = searchQuery.isNotEmpty()
        // Every tab's empty state is computed from its full data set, including the tabs not
        // shown.
        if (dataSet.isEmpty()) view.showEmptyLibrary(searching) else view.hideEmptyLibrary()
        if (downloadedDataSet.isEmpty()) view.showEmptyDownloads(searching) else view.hideEmptyDownloads()
        if (archivedDataSet.isEmpty()) view.showEmptyArchived(searching) else view.hideEmptyArchived()
        if (bookmarksDataSet.isNullOrEmpty()) view.showEmptyBookmarks(searching) else view.hideEmptyBookmarks()
    }

    /**
     * All work runs in the presenter's main scope, which onDestroy cancels.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

    // ----------------------------------------------------------------------- loading

    /**
     * A forced load, or the first after the session changed, syncs the library through the sync
     * service; otherwise the stored issues are shown. Without a publication id the filter is kept.
     */
    fun loadMyLibrary(publicationId: Int? = null, forceRefresh: Boolean) {
        // A null publicationId keeps the previous filter.
        publicationId?.let { this.publicationId = it }
        // For example, a user id that differs from the last load's triggers a sync even without
        // forceRefresh.
        val sessionChanged = userManagerRepository.getUserId() != loadedUserId
        loadedUserId = userManagerRepository.getUserId()
        // The sync path renders nothing here; the sync listeners render the status and fetch
        // again.
        if (forceRefresh || sessionChanged) syncLibraryServiceRepository.sync() else fetchLibraryItems(false)
    }

    /**
     * When nothing is fetched (no stored issues and no remote fetch), the library shows as it is. A
     * forced fetch (the connection is back, or a pull to refresh) then downloads the issues that
     * were waiting for Wi-Fi.
     */
    fun fetchLibraryItems(forceRefresh: Boolean = false) {
        view.render(LibraryStatus.Loading(forceRefresh))
        // Captured before the fetch: only issues that are ForbiddenByPreferences at this moment,
        // and only on a forced refresh, so a call that is not forced yields an empty list.
        val waiting = getItemsToDownloadList().filter { forceRefresh && it.downloadStatus == DownloadStatus.ForbiddenByPreferences }.map { it.issueId }
        launch {
            // If the collect replaced allItems, it already rendered, and the extra render is
            // skipped; with an empty flow and no error the version stays equal, so the stored
            // items still render.
            val version = itemsVersion
            fetchFailed = false
            fetchLibraryItemsCoroutine(forceRefresh)
            if (version == itemsVersion && !fetchFailed) onItemsChanged()
            // The ids are matched against the new item objects, because the fetch replaced the
            // list.
            getItemsToDownloadList().filter { it.issueId in waiting }.forEach { downloadIssueItem(it) }
        }
    }

    /**
     * Always renders on main, whatever dispatcher the caller is on.
     */
    private suspend fun handleFetchIssuesException(e: Throwable) = withContext(coroutineDispatchers.main()) {
        fetchFailed = true
        val network = e is CalnovoException && e.errorType is CalnovoErrorType.NetworkError
        view.render(LibraryStatus.Error(if (network) LibraryErrorType.Network else LibraryErrorType.Unexpected))
    }

    /** Drops the issues from the library and tells the user: one by name, several by count. */
    private fun removeAndNotify(issues: List<LibraryIssueTable>, notifyOne: (String) -> Unit, notifyMany: (Int) -> Unit) {
        // The items are removed before the notification; an empty list removes nothing and shows
        // nothing.
        removeFromItems(issues.map { it.issueId })
        when {
            issues.size == 1 -> notifyOne(issues.single().name)
            issues.size > 1 -> notifyMany(issues.size)
        }
    }

    private suspend fun checkRevokedIssues() =
        removeAndNotify(issuesInteractor.updateRevokedIssues(), view::notifyIssueRevoked, view::notifyIssuesRevoked)

    private suspend fun checkHiddenIssues() =
        removeAndNotify(issuesInteractor.updateHiddenIssues(), view::notifyIssueHidden, view::notifyIssuesHidden)

    private fun removeFromItems(issueIds: List<Int>) {
        // Bookmarks stay; only issues with a listed id are dropped.
        allItems = allItems.filter { it !is IssueItem || it.issueId !in issueIds }
    }

    fun onPageChanged() = onItemsChanged()

    // ----------------------------------------------------------------------- downloads

    private fun getItemsToDownloadList() = allItems.filterIsInstance<IssueItem>()

    /**
     * Callers don't await this; the reset happens three seconds later unless the scope is
     * cancelled first.
     */
    private fun launchHideErrorCoroutine(publicationId: Int, issueId: Int) = launch {
        hideErrorDelayCoroutine()
        resetDownloadProgressCoroutine(issueId)
        onItemsChanged()
    }

    /**
     * Sets the item's status and progress (and, once downloaded, its size in MB); the view is refreshed on the main thread.
     * The SDK's ticks come through the io dispatcher in any order: one that arrives after the completion is dropped.
     */
    @Synchronized
    fun updateIssueViewDownloadStatus(issueId: Int, downloadStatus: DownloadStatus, percent: Float = 0f): IssueItem? {
        // Null when the issue is not in memory, for example after a sync cleared the items; then
        // only the refresh runs and null is returned.
        val item = getItemsToDownloadList().firstOrNull { it.issueId == issueId }
        // For example, a late 60% tick for an issue already Completed returns the item unchanged,
        // so it stays in the downloaded tab.
        if (downloadStatus == DownloadStatus.Downloading && item?.downloadStatus == DownloadStatus.Completed) return item
        item?.downloadStatus = downloadStatus
        item?.downloadProgress = percent
        // Bytes to MB, truncated: a 5,767,168-byte file gives 5.5, stored as 5.
        if (downloadStatus == DownloadStatus.Completed) item?.size = (calnovoSdk.getIssueFileSize(issueId) / 1024f / 1024f).toLong()
        // Runs even when no item matched the id.
        onItemsChanged()
        return item
    }

    fun downloadIssueItem(issueItem: IssueItem) {
        // Queued is set before the launch so that the mobile-data check in DownloadErrorHandler
        // sees this issue as still waiting.
        issueItem.downloadStatus = DownloadStatus.Queued
        onItemsChanged()
        launch {
            try {
                // Only the download itself runs on io; the handlers below run back on main.
                withContext(coroutineDispatchers.io()) { downloadIssueCoroutine(issueItem) }
                OnDownloadCompleted(issueItem, issueItem)(Unit)
            } catch (e: CancellationException) {
                // stopped by the user: the SDK's listener reports it
            } catch (e: Exception) {
                DownloadErrorHandler(issueItem, issueItem)(e)
            }
        }
    }

    fun bulkDownloadIssues() {
        // Downloaded issues are skipped, so the count shown is the number of issues queued here.
        val toDownload = selectedIssues().filter { it.downloadStatus != DownloadStatus.Completed }
        // All are marked Queued before any starts, so an early mobile-data refusal waits for the
        // rest.
        toDownload.forEach { it.downloadStatus = DownloadStatus.Queued }
        view.showBulkDownloadStart(toDownload.size)
        toDownload.forEach { downloadIssueItem(it) }
    }

    /** The issues whose download the user preference stopped are no longer waiting. */
    fun updateIssueAsCancelled() {
        getItemsToDownloadList().filter { it.downloadStatus == DownloadStatus.ForbiddenByPreferences }
            .forEach { it.downloadStatus = DownloadStatus.NotDownloaded }
        onItemsChanged()
    }

    /**
     * Nothing here changes the item's status; the SDK listener's callbacks update it.
     */
    fun onLoadingIssueCancelled(issueItem: IssueItem) = magazineProfileInteractor.cancelDownload(issueItem.issueId)

    fun onLoadingCancelled() = view.hideProgress()

    /**
     * Each callback launches on the main scope and makes its update through the io dispatcher.
     */
    private val downloadListener = object : CalnovoSdk.DownloadListener {
        override fun onIssueStarted(issueId: Int, publicationId: Int) {
            launch { issueStartedCoroutine(issueId, publicationId) }
        }

        override fun onProgress(issueId: Int, percent: Float) {
            launch { progressCoroutine(issueId, percent) }
        }

        override fun onIssueStopped(issueId: Int, publicationId: Int) {
            launch { issueStoppedCoroutine(issueId, publicationId) }
        }

        override fun onIssueCompleted(issueId: Int) {
            launch {
                // The callback runs on io, so the completion message is launched again on main.
                issueCompletedCoroutine(issueId) { item ->
                    item?.let { launch { view.showIssueDownloadComplete(it.publicationName, it.name) } }
                }
            }
        }

        override fun onError(publicationId: Int, issueId: Int, error: Throwable) {
            launch { onErrorCoroutine(publicationId, issueId) }
        }
    }

    /**
     * addIfAbsent keeps a second call from registering the same listener twice.
     */
    fun registerDownloadListener() = calnovoSdk.listeners.addIfAbsent(downloadListener)

    fun unregisterDownloadListener() = calnovoSdk.listeners.remove(downloadListener)

    // ----------------------------------------------------------------------- editing

    /** Editing ends while the library is searched. */
    fun toggleSearchAction(isSearching: Boolean) {
        // Starting a search leaves edit mode; ending one changes nothing.
        if (isSearching) toggleBulkMode(false)
    }

    /** Edit mode is not offered while the issues are grouped by publication. */
    fun toggleBulkMode(isEnabled: Boolean, inFragments: Boolean = true) {
        // A call with the current state does nothing, and enabling is refused while the issues are
        // sorted by publication.
        if (isEnabled == bulkMode || (isEnabled && sortingSelected is SortType.ByPublication)) return
        bulkMode = isEnabled
        if (isEnabled) {
            view.enableEditMode()
            refreshViewAfterSelect()
        } else {
            // The selection is cleared on every item in memory, across all tabs.
            allItems.forEach { it.isSelected = false }
            view.disableEditMode()
            onItemsChanged()
        }
    }

    fun getBulkModeTitle(): String {
        // Counts the visible tab's selected items; for example, 3 picks the plural form for 3 and
        // formats the number into it.
        val count = currentDataSet().count { it.isSelected }
        return activity.resources.getQuantityString(R.plurals.library_bulk_selected, count, count)
    }

    /**
     * Changes only the flags; the caller refreshes the view.
     */
    fun toggleSelectAll(selected: Boolean) = currentDataSet().forEach { it.isSelected = selected }

    /** The menu actions are enabled for what the selection allows. */
    fun refreshViewAfterSelect() {
        val selected = currentDataSet().filter { it.isSelected }
        val issues = selected.filterIsInstance<IssueItem>()
        view.updateBulkModeView(getLibraryTabId(), selected.isNotEmpty(), issues.any { !it.isArchived }, issues.any { it.isArchived },
            issues.any { it.downloadStatus != DownloadStatus.Completed })
        onItemsChanged()
    }

    fun onSelectAll() {
        if (currentDataSet().isEmpty()) view.hideSelectAllView()
    }

    fun onFilterActionSelected() = view.showFiltersDialog(sortingSelected)

    // ----------------------------------------------------------------------- archive and delete

    fun changeArchivedStateIssueItems(items: List<IssueItem>, archive: Boolean) = launch {
        try {
            withContext(coroutineDispatchers.io()) {
                // Each entry pairs the current user id with an issue id.
                val archived = items.map { ArchivedItem(userManagerRepository.getUserId(), it.issueId) }
                // The remote change comes first, then the local state; if any of it throws, the
                // in-memory items stay as they were and an error is shown.
                if (archive) newsstandsApiRepository.putArchived(archived) else newsstandsApiRepository.deleteArchived(archived)
                val state = if (archive) IssueState.ARCHIVED else IssueState.ACTIVE
                // The state is stored by its enum ordinal.
                items.forEach { newsstandsDatabaseRepository.updateIssueState(it.issueId, state.ordinal) }
            }
            items.forEach { it.isArchived = archive }
            view.showBulkArchiveSuccess(archive, items)
            onItemsChanged()
        } catch (e: Exception) {
            view.showUnexpectedError(e)
        }
    }

    fun bulkArchivingIssues(archive: Boolean) = changeArchivedStateIssueItems(selectedIssues(), archive)

    fun bulkDeleteItems() {
        // In the bookmarks tab only this dialog is shown; the bookmarks are deleted through
        // deleteBookmarks.
        if (getLibraryTabId() == LibraryTab.BOOKMARKS) {
            view.showDeletionBookmarksDialog()
            return
        }
        // The selection is captured before the bookmark check, so later selection changes don't
        // alter the dialog's list.
        val selected = selectedIssues()
        launch {
            val withBookmarks = withContext(coroutineDispatchers.io()) { bookmarksInteractor.hasBookmarks(selected.map { it.issueId }) }
            if (withBookmarks) view.showBulkDeleteWithBookmarksDialog(selected) else view.showBulkDeleteDialog(selected)
        }
    }

    fun checkForIssueBookmarksWhenDeleteClicked(issueItem: IssueItem) = launch {
        val withBookmarks = withContext(coroutineDispatchers.io()) { bookmarksInteractor.hasBookmarks(listOf(issueItem.issueId)) }
        if (withBookmarks) view.showDeleteIssueWithBookmarksDialog(issueItem) else view.showDeleteIssueDialog(issueItem)
    }

    fun deleteIssue(issueItem: IssueItem, deleteBookmarks: Boolean) = deleteIssues(listOf(issueItem), deleteBookmarks)

    /** Removes the issues' downloads from the device, and their bookmarks when asked. */
    fun deleteIssues(items: List<IssueItem>, deleteBookmarks: Boolean) = launch {
        try {
            withContext(coroutineDispatchers.io()) {
                val ids = items.map { it.issueId }
                // Unless bookmarks go too, only the download data is removed.
                calnovoSdkRepository.deleteIssues(ids, deleteOnlyDownloadData = !deleteBookmarks)
                if (deleteBookmarks) bookmarksInteractor.deleteBookmarksOf(ids)
            }
            // The objects are reset at once, although the fetch below replaces them with new ones.
            items.forEach { it.downloadStatus = DownloadStatus.NotDownloaded; it.size = 0 }
            view.onDeletionDone()
            fetchLibraryItems(false)
        } catch (e: Exception) {
            view.showUnexpectedError(e)
        }
    }

    /**
     * After the deletion, the stored items are read again without a sync.
     */
    fun deleteBookmarks(bookmarks: List<Bookmark>) = launch {
        withContext(coroutineDispatchers.io()) { bookmarksInteractor.deleteBookmarks(bookmarks) }
        view.onDeletionDone()
        fetchLibraryItems(false)
    }

    /** Gives a borrowed issue back: its download leaves the device. */
    fun uncheckout(issueItem: IssueItem) = deleteIssues(listOf(issueItem), false)

    /**
     * The message names the issue only when there is exactly one and it has a name; for example, 3
     * issues, or 1 without a name, gives the plural count text. A missing publication name becomes
     * empty.
     */
    fun getDeletionMessage(libraryTabId: LibraryTab, issuesCount: Int, deletedIssueName: String?, publicationName: String?): String =
        if (issuesCount == 1 && deletedIssueName != null) {
            activity.getString(R.string.library_expired_issue_deleted, publicationName.orEmpty(), deletedIssueName)
        } else {
            activity.resources.getQuantityString(R.plurals.library_expired_issues_deleted, issuesCount, issuesCount)
        }

    // ----------------------------------------------------------------------- reading

    fun onLibraryItemClicked(libraryItem: LibraryItem) {
        val bookmark = libraryItem.bookmarkItem
        when {
            // In edit mode a click toggles the selection instead of opening anything.
            bulkMode -> {
                libraryItem.isSelected = !libraryItem.isSelected
                refreshViewAfterSelect()
            }
            // A bookmark is checked before the issue type, so an item with a bookmark opens its
            // article.
            bookmark != null -> launch { magazineProfileInteractor.openArticle(bookmark.issueId, bookmark.articleId) }
            libraryItem is IssueItem -> openIssueItem(libraryItem)
        }
    }

    /** A downloaded issue opens in the reader; any other is downloaded first. */
    fun openIssueItem(issueItem: IssueItem) {
        if (issueItem.downloadStatus == DownloadStatus.Completed) {
            launch { magazineProfileInteractor.openReader(issueItem.issueId, issueItem.publicationId, issueItem.isCheckout) }
        } else {
            downloadIssueItem(issueItem)
        }
    }

    fun openIssueItemFromDeeplink(publicationId: Int, issueId: Int) {
        // Nothing happens when the issue is not in memory, for example before the first fetch.
        getItemsToDownloadList().firstOrNull { it.publicationId == publicationId && it.issueId == issueId }?.let { openIssueItem(it) }
    }

    fun openPdfIssuePage(publicationId: Int, issueId: Int, pdfPage: Int) = launch { calnovoSdkInteractor.openPdfPage(issueId, pdfPage) }

    fun openIssueArticleById(publicationId: Int, issueId: Int, articleId: Int) =
        launch { magazineProfileInteractor.openArticle(issueId, articleId) }

    /**
     * Works only when hosted in HomeActivity; with any other host nothing happens.
     */
    fun goBackToShop() {
        (activity as? HomeActivity)?.showStore()
    }

    fun renewSubscription(publicationId: Int, issueId: Int, sourceScreen: String) {
        // The publication name is empty when the issue is not in memory.
        val item = getItemsToDownloadList().firstOrNull { it.issueId == issueId }
        magazineProfileInteractor.trackOpenIssueProfileEvent(issueId, publicationId, item?.publicationName.orEmpty(), sourceScreen)
        goBackToShop()
    }

    /**
     * Like goBackToShop, this does nothing unless the host is HomeActivity.
     */
    fun onPublicationItemClicked(publicationName: String, publicationId: Int) {
        (activity as? HomeActivity)?.showPublicationLibrary(publicationId, publicationName)
    }
}
