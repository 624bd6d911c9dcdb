/*
 * Declares the contracts between the library screen's parts. Tabs report item clicks, cancels,
 * refreshes and search events to their screen, bulk mode is toggled through its own listener, and
 * LibraryView is what LibraryPresenter calls back besides rendering statuses and receiving sort
 * choices. After each data change the presenter calls one show/hide pair for every tab's empty
 * state, with fromSearch set while a search query is active.
 */
package com.calnovo.baseapplication.common.presentation.library.view

import android.view.View
import app.core.base.presentation.common.library.model.IssueItem
import app.core.base.presentation.common.library.model.LibraryItem
import app.core.base.presentation.common.library.model.SortType
import com.calnovo.baseapplication.common.presentation.library.view.custom.LibrarySortDialogFragment
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryRenderer
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab

/** What a library tab (or the library search) tells its screen. */
interface LibraryIssuesListener {
    fun onClickItem(libraryItem: LibraryItem)
    fun onCancelDownloadingIssue(issueItem: IssueItem)
    fun onPublicationClicked(publicationId: Int, publicationName: String)
    fun fetchItems()
    fun onRefreshResetSearch()
    fun onLibrarySearchViewCollapsed()
    fun onSomethingChanged()
    fun goBackToShop()
}

/**
 * The two flags are passed through to whatever handles the toggle; LibraryPresenter.toggleBulkMode
 * defaults inFragments to true.
 */
interface LibraryBulkActionsListener {
    fun toggleBulkMode(isEnabled: Boolean, inFragments: Boolean)
}

/** A tab that can tell whether it has nothing to show. */
interface EmptyLibraryCheck {
    fun isEmptyLibrary(): Boolean
}

/**
 * The library screen as its presenter drives it.
 */
interface LibraryView : LibraryRenderer, LibrarySortDialogFragment.LibrarySortListener {
    /**
     * The presenter passes position 0 when getViewPagerPosition returns null.
     */
    fun getLibraryTabIdByPosition(position: Int): LibraryTab
    fun getViewPagerPosition(): Int?
    fun disableEditMode()
    fun enableEditMode()
    fun dismissForbiddenDialogError()
    fun hideEmptyArchived()
    fun hideEmptyBookmarks()
    fun hideEmptyDownloads()
    fun hideEmptyLibrary()
    /**
     * In LibraryPresenter, fromSearch is true while the search query is not empty; the other three
     * empty-state calls get the same flag.
     */
    fun showEmptyArchived(fromSearch: Boolean)
    fun showEmptyBookmarks(fromSearch: Boolean)
    fun showEmptyDownloads(fromSearch: Boolean)
    fun showEmptyLibrary(fromSearch: Boolean)
    fun hideProgress()
    fun showProgress()
    fun hideSelectAllView()
    fun showSelectAllView()
    fun informParent()
    /**
     * LibraryPresenter calls this only when exactly one issue was hidden, passing that issue's
     * name.
     */
    fun notifyIssueHidden(issueName: String)
    fun notifyIssueRevoked(issueName: String)
    /**
     * LibraryPresenter passes the number of removed issues here, and only when more than one was
     * removed.
     */
    fun notifyIssuesHidden(publicationCount: Int)
    fun notifyIssuesRevoked(publicationCount: Int)
    fun onDeletionDone()
    fun openReader(publicationId: Int, issueId: Int, pdfPage: Int?, articleId: Int?)
    fun setToolbarMenuVisibility(visible: Boolean)
    /**
     * archiving is false when the issues were moved back to active.
     */
    fun showBulkArchiveSuccess(archiving: Boolean, issues: List<IssueItem>)
    fun showBulkDeleteDialog(itemsToDelete: List<IssueItem>)
    fun showBulkDeleteWithBookmarksDialog(itemsToDelete: List<IssueItem>)
    /**
     * count is the number of selected issues that were not yet downloaded, all already marked
     * Queued.
     */
    fun showBulkDownloadStart(count: Int)
    fun showCheckoutExpiredMessage(publicationId: Int, issueId: Int)
    fun showDeleteIssueDialog(issueItem: IssueItem): Unit?
    fun showDeleteIssueWithBookmarksDialog(issueItem: IssueItem): Unit?
    fun showDeletionBookmarksDialog()
    fun showDownloadNetworkError(exception: Throwable, issueItem: IssueItem)
    fun showDownloadUnexpectedError(exception: Throwable, issueItem: IssueItem)
    fun showFetchZenithIdError()
    fun showFiltersDialog(sorting: SortType)
    /**
     * LibraryPresenter calls this once no issue in the library is still Queued, so a refused batch
     * shows it once.
     */
    fun showForbiddenDownloadByUserPreferencesError(issueItem: IssueItem)
    fun showForbiddenDownloadByUserPreferencesError(publicationId: Int, issueId: Int, currentCountryId: Int? = null,
                                                   activeSubscriptionsCountryId: Int? = null)
    /**
     * Called on the main scope after the issue has been marked Completed.
     */
    fun showIssueDownloadComplete(publicationName: String, issueName: String)
    fun showMessage(message: String)
    fun showMyLibrarySnackBar(message: String, actionText: String?, listener: View.OnClickListener?)
    fun showSyncError()
    fun showUnexpectedError(e: Throwable)
    fun showUserOfflineForReadingACheckoutError()
    fun toggleSwipeToRefresh(enable: Boolean)
    fun toggleViewPagerSwipe(enable: Boolean)
    /**
     * LibraryPresenter passes, in order: whether anything is selected (delete), whether any
     * selected issue is active (archive), whether any is archived (unarchive) and whether any is
     * not downloaded (download).
     */
    fun updateBulkModeView(libraryTabId: LibraryTab, enableMenuItemDelete: Boolean?, enableMenuItemArchive: Boolean?,
                           enableMenuItemUnarchive: Boolean?, visibilityDownload: Boolean?)
}
