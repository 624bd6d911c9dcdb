/*
 * Runs the library screen: a view pager with one tab fragment per LibraryTab listed in the
 * arguments, an options menu for search, sort and edit, and dialogs for single and bulk deletion,
 * checkout removal and blocked downloads. It is the view of LibraryPresenter. User actions go to
 * the presenter, and the presenter answers through render and the show and hide methods, which fan
 * out to every child LibraryTabFragment held by the pager adapter. The order of setup matters.
 * onCreate injects the presenter, and onActivityCreated builds the pager and waits until the
 * adapter holds all tab fragments before it wires listeners and loads data. Dialog flags set in
 * onPause are written in onSaveInstanceState and read back in onViewStateRestored, and EventBus
 * registration lasts from onResume (or a visible setMenuVisibility) until onPause.
 */
package com.calnovo.baseapplication.common.presentation.library.view.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.DataSetObserver
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.calnovo.baseapplication.common.presentation.home.service.HomeServiceListener
import com.calnovo.baseapplication.common.presentation.issue.view.custom.ForbiddenDownloadDialog
import com.calnovo.baseapplication.common.presentation.library.view.EmptyLibraryCheck
import com.calnovo.baseapplication.common.presentation.library.view.LibraryBulkActionsListener
import com.calnovo.baseapplication.common.presentation.library.view.LibraryIssuesListener
import com.calnovo.baseapplication.common.presentation.library.view.LibraryPresenter
import com.calnovo.baseapplication.common.presentation.library.view.LibraryView
import com.calnovo.baseapplication.common.presentation.library.view.adapter.LibraryPagerAdapter
import com.calnovo.baseapplication.common.presentation.library.view.custom.BulkActionModeCallback
import com.calnovo.baseapplication.common.presentation.library.view.custom.LibrarySelectAllView
import com.calnovo.baseapplication.common.presentation.library.view.custom.LibrarySortDialogFragment
import com.calnovo.baseapplication.common.presentation.library.view.event.LibraryDeletionDoneEvent
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryErrorType.Empty
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryErrorType.Network
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryErrorType.Unexpected
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab.ARCHIVED
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab.BOOKMARKS
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab.DOWNLOADED
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab.ISSUES
import com.calnovo.baseapplication.common.presentation.library.view.fragment.SyncStatus.ERROR
import com.calnovo.baseapplication.common.presentation.library.view.fragment.SyncStatus.SYNCED
import com.calnovo.baseapplication.common.presentation.library.view.fragment.SyncStatus.SYNCING
import com.calnovo.sdk.presentation.content.event.ExpiredIssuesDeletedEvent
import com.calnovo.sdk.presentation.reader.event.BookmarkEvent
import app.core.base.presentation.common.application.di.component.LibraryComponent
import app.reader.base.core.presentation.common.di.module.FragmentModule
import app.core.base.presentation.common.application.di.module.LibraryModule
import app.core.base.presentation.common.application.notification.PushNotificationManager
import app.core.base.presentation.common.library.model.IssueItem
import app.core.base.presentation.common.library.model.LibraryItem
import app.core.base.presentation.common.library.model.SortType
import app.core.base.presentation.common.library.model.SortType.ByPublication
import app.core.base.presentation.common.library.model.SortType.Default
import app.core.base.presentation.common.library.model.SortType.Newest
import app.core.base.presentation.common.ui.view.BaseFragment
import app.core.ui.extensions.view.PagerUtils
import app.core.ui.extensions.view.ViewUtils
import app.core.ui.extensions.view.hideProgress
import app.core.ui.extensions.view.showProgress
import kotlinx.android.synthetic.main.fragment_library.*
import kotlinx.android.synthetic.main.fragment_library.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject
import com.clean.eating.R
import com.facebook.R as FacebookR
import com.calnovo.sdk.R as SdkR

/**
 * Implements the listener interfaces of the tab fragments, the bulk action mode callback, the
 * select-all view, the sort dialog, the forbidden download dialog and the home service, so each of
 * them calls back here. Most callbacks are passed straight on to the presenter.
 */
class LibraryFragment :
    BaseFragment(),
    LibraryView,
    DialogInterface.OnCancelListener,
    LibraryIssuesListener,
    LibraryBulkActionsListener,
    LibrarySelectAllView.OnLibrarySelectAllListener,
    BulkActionModeCallback.BulkActionModeListener,
    ForbiddenDownloadDialog.Listener,
    HomeServiceListener,
    LibraryRenderer {

    /**
     * The item chosen most recently for a single delete or a checkout removal. The delete,
     * remove-checkout and bookmark-deletion dialogs share it, and it is saved under three separate
     * keys so it survives recreation.
     */
    private var currentDeleteIssueItem: IssueItem? = null
    /**
     * Holds the open forbidden-download dialog, if there is one. While it is non-null,
     * showForbiddenDownloadByUserPreferencesError shows no second dialog. It is cleared in
     * dismissForbiddenDialogError and in onDialogClosed.
     */
    private var forbiddenDownloadDialog: ForbiddenDownloadDialog? = null

    /**
     * Found in the host activity rather than in this fragment's layout, in onActivityCreated. It
     * must be assigned before collapsingToolbarScroll runs.
     */
    private lateinit var collapsingToolbar: CollapsingToolbarLayout

    /**
     * Filled by setupComponent during onCreate. The presenter override reads it, so no presenter
     * call may come earlier.
     */
    @Inject
    lateinit var injectedPresenter: LibraryPresenter

    @Inject
    lateinit var pushNotificationManager: PushNotificationManager

    /**
     * Built on first access with this fragment as cancel listener, so cancelling goes to onCancel
     * and on to presenter.onLoadingCancelled. Every use goes through safe calls, so this may be
     * null.
     */
    private val deletionDialog by lazy {
        buildDeletionDialog(dialogCancelListener = this)
    }

    private val removeCheckoutDialog by lazy {
        buildRemoveCheckoutDialog(dialogCancelListener = this)
    }

    /**
     * Keeps the builder rather than a dialog, so showCheckoutExpiredMessage can set a fresh
     * positive button with the current ids and create a new dialog on each call. If the fragment
     * has no activity at first access, lazy keeps that null for good.
     */
    private val renewExpiredCheckoutDialogBuilder by lazy {
        activity?.let {
            AlertDialog.Builder(it).apply {
                setMessage(R.string.expired_checkout_message)
                setNegativeButton(R.string.cancel, null)
            }
        }
    }

    private val bulkDeletionDialog by lazy {
        buildBulkDeletionDialog(dialogCancelListener = this)
    }

    private val bookmarkDeletionDialog by lazy {
        buildBookmarkDeletionDialog(dialogCancelListener = this)
    }

    /**
     * Read back from SORTING_SELECTED in onViewStateRestored. It starts at Default's value.
     */
    private var sortingSelectedValue: Int = SortType.Default.value
    /**
     * Written as an integer ArrayList on every save and read back with !!, so the SELECTED_ITEMS
     * key must be in any restored bundle.
     */
    private var selectedIssuesIds = listOf<Int>()

    override val presenter: LibraryPresenter
        get() = injectedPresenter

    /**
     * Taken from the search item's action view each time the menu is prepared. It is null when
     * that view is not a SearchView.
     */
    private var searchView: SearchView? = null
    /**
     * At most one observer is kept. doOnAdapterCompletedRenderingFragments unregisters the
     * previous one before it registers a new one.
     */
    private var adapterDataSetObserver: DataSetObserver? = null
    /**
     * Created in enableEditMode for the current tab. Outside edit mode it is null, so the
     * menu-item getters return false and the setters do nothing.
     */
    private var multipleSelectionModeListener: BulkActionModeCallback? = null
    /**
     * The action mode started in enableEditMode and finished in disableEditMode. The bulk title
     * and the menu-item setters act only while it is non-null.
     */
    private var editActionMode: ActionMode? = null

    /**
     * Created in setUpViewPager. getFragment reads the adapter from the pager itself, not this
     * field.
     */
    private var pagerAdapter: LibraryPagerAdapter? = null
    /**
     * True when the arguments carry a publication id. In that case grouping by publication is
     * never pushed to the tabs, and loadLibrary passes the id on.
     */
    private val isInPublicationDetail: Boolean by lazy { arguments?.containsKey(EXTRA_PUBLICATION_ID) ?: false }
    /**
     * Tab order, taken from the arguments. Both the arguments and the list must be present.
     * Entries whose id is null are dropped, so pager position i maps to index i here. For example,
     * [ISSUES, null id, ARCHIVED] becomes [ISSUES, ARCHIVED], and position 1 is ARCHIVED.
     */
    private val fragmentKeys: List<LibraryTab> by lazy {
        (arguments!!.getParcelableArrayList<LibraryTabItem>(EXTRA_LIBRARY_TABS)!!).mapNotNull {
            it.id
        }
    }

    /**
     * The tab strip is shown only for two or more tabs. A single tab hides it with GONE.
     */
    private val areTabsEnabled: Boolean by lazy {
        fragmentKeys.count() > 1
    }

    /**
     * Set only from the saved bundle in onViewStateRestored. The flag written to the bundle is
     * restoreBulkDeleteDialogState, which onPause sets.
     */
    private var restoreBulkDeleteDialog = false

    /**
     * Each of these flags is set by onPause when the matching dialog was showing and had to be
     * dismissed. The flags are then written in onSaveInstanceState.
     */
    private var restoreBulkDeleteDialogState = false
    private var restoreDeleteDialogState = false
    private var restoreRemoveCheckoutDialogState = false
    private var restoreDeleteBookmarksDialog = false
    private var restoreFilterDialogState = false

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to take effect. Edit mode
     * uses this to change the bar colour on entry and exit. It does nothing while the fragment is
     * detached.
     */
    private fun changeStatusBarColor(colorId: Int) {
        activity?.let {
            val window = it.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            context?.let { context ->
                window.statusBarColor = ContextCompat.getColor(context, colorId)
            }
        }
    }

    /**
     * Used for the Empty error. It hides the tab strip and the pager and clears every tab
     * fragment. showLibrary makes them visible again.
     */
    private fun clear() {
        library_tab_layout?.let {
            ViewUtils.hide(it)
        }
        library_view_pager?.let {
            ViewUtils.hide(it)
        }
        getFragments().forEach { it.clear() }
    }

    /**
     * Acts only when the search view is expanded. Clicking the close button runs the listener set
     * in configureMenuItems, and the presenter is then told that search is off.
     */
    private fun clearSearchView() {
        if (searchView?.isIconified == false) {
            val closeButton = searchView?.findViewById<View>(FacebookR.id.search_close_btn) as ImageView
            closeButton.performClick()
            presenter.toggleSearchAction(false)
        }
    }

    /**
     * Scroll plus enter-always lets the toolbar collapse as the list scrolls and come back on any
     * downward scroll. NO_SCROLL pins it open. The flags are changed on the existing layout params
     * object.
     */
    private fun collapsingToolbarScroll(scrollable: Boolean = true) {
        collapsingToolbar.apply {
            with(layoutParams as AppBarLayout.LayoutParams) {
                scrollFlags = if (scrollable) {
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                } else {
                    AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
                }
            }
        }
    }

    /**
     * Edit is disabled while sorting ByPublication and enabled for Default and Newest. The trace
     * runs from onSortSelected through invalidateOptionsMenu and onPrepareOptionsMenu to here. So
     * this is also where the new grouping flag reaches the tabs.
     */
    private fun configureEditModeEnableConfig(menuItem: MenuItem) {
        with(presenter.sortingSelected) {
            when (this) {
                ByPublication -> {
                    menuItem.isEnabled = false
                    setEditModeIcon(menuItem, enable = false)
                }
                Default, Newest -> {
                    menuItem.isEnabled = true
                    setEditModeIcon(menuItem, enable = true)
                }
            }
        }
        refreshIsGroupingByPublication()
    }

    /**
     * Runs on every onPrepareOptionsMenu. If a query is stored, search is expanded again with it
     * and filter and edit are hidden. Otherwise filter and edit are shown. The close button
     * listener is replaced each time with one that knows this menu and its items.
     */
    private fun configureMenuItems(menu: Menu) {
        with(menu) {
            val filterAction = findItem(R.id.filter_action)
            val editAction = findItem(R.id.edit_action)
            configureEditModeEnableConfig(findItem(R.id.edit_action))
            findItem(R.id.search_action)?.run searchMenuItem@{
                searchView = actionView as? SearchView
                searchView?.run {
                    initializeForLibrary(menu = menu, searchHintId = R.string.search_library_hint, querySubmitCallback = ::executeSearch, libraryIssuesListener = this@LibraryFragment)
                    if (presenter.searchQuery.isNotEmpty()) {
                        // Below Android N the expansion is posted, so it runs after the current
                        // menu preparation rather than inside it.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            post { expandActionView(this@searchMenuItem, presenter.searchQuery) }
                        } else {
                            expandActionView(this@searchMenuItem, presenter.searchQuery)
                        }
                        filterAction?.setVisible(false)
                        editAction?.setVisible(false)
                    } else {
                        filterAction?.setVisible(true)
                        editAction?.setVisible(true)
                    }
                    val searchCloseView = findViewById<ImageView>(FacebookR.id.search_close_btn)
                    searchCloseView.setOnClickListener(searchCloseListener(searchView = this, libraryIssuesListener = this@LibraryFragment, menu = menu, searchMenuItem = this@searchMenuItem, filterAction = filterAction, editAction = editAction))
                }
            }
            // The search item is made visible whatever the query is.
            findItem(R.id.search_action)?.setVisible(true)
        }
    }

    /**
     * Runs onCompleted at once if the adapter has finished. Otherwise it waits for a data set
     * change after which the adapter count equals the number of tabs. For example, with three tabs
     * it fires on the change that brings the count to 3. Without an adapter nothing runs.
     */
    private fun doOnAdapterCompletedRenderingFragments(onCompleted: () -> Unit) {
        pagerAdapter?.let { adapter ->
            if (!adapter.isCompleted) {
                adapterDataSetObserver?.let {
                    adapter.unregisterDataSetObserver(it)
                }
                adapterDataSetObserver = object : DataSetObserver() {
                    override fun onChanged() {
                        super.onChanged()
                        if (pagerAdapter?.count == fragmentKeys.size) {
                            onCompleted()
                        }
                    }
                }.also {
                    adapter.registerDataSetObserver(it)
                }
            } else {
                onCompleted()
            }
        }
    }

    /**
     * Passed as the submit callback, and also called on collapse to set the stored query again.
     * The only effect is to store the query in the presenter.
     */
    private fun executeSearch(query: String) {
        presenter.searchQuery = query
    }

    /**
     * Expands the item, then sets the query without submitting it (false), then clears focus so
     * the restored field does not keep input focus.
     */
    private fun expandActionView(searchMenuItem: MenuItem, query: String) {
        (searchMenuItem.actionView as? SearchView)?.run {
            searchMenuItem.expandActionView()
            setQuery(query, false)
            clearFocus()
        }
    }

    private fun getArchiveMenuItemEnabled(): Boolean =
        multipleSelectionModeListener?.isArchiveMenuItemEnabled() ?: false

    private fun getDeleteMenuItemEnabled(): Boolean =
        multipleSelectionModeListener?.isDeleteMenuItemEnabled() ?: false

    private fun getDownloadMenuItemEnabled(): Boolean =
        multipleSelectionModeListener?.isDownloadMenuItemEnabled() ?: false

    /**
     * Returns null when there is no view, no adapter, or the adapter is not a LibraryPagerAdapter.
     */
    private fun getFragment(fragmentKey: LibraryTab): LibraryTabFragment? {
        return (library_view_pager?.adapter as? LibraryPagerAdapter)?.getFragment(fragmentKey)
    }

    /**
     * Keeps the order of fragmentKeys but skips tabs that have no fragment yet. In that case a
     * list index can differ from the pager position.
     */
    private fun getFragments(): List<LibraryTabFragment> {
        return fragmentKeys.mapNotNull {
            getFragment(it)
        }
    }

    /**
     * Looked up by tag in the activity's fragment manager, where showFiltersDialog adds it, not in
     * this fragment's child manager.
     */
    private fun getSortDialogFragment(): LibrarySortDialogFragment? {
        val fragment = activity?.supportFragmentManager?.findFragmentByTag(LibrarySortDialogFragment.TAG)
        return fragment as? LibrarySortDialogFragment
    }

    private fun getUnarchiveMenuItemEnabled(): Boolean =
        multipleSelectionModeListener?.isUnarchiveMenuItemEnabled() ?: false

    private fun hideLoading() {
        getFragments().forEach { it.hideLoading() }
    }

    private fun hideSyncInProgress() {
        library_sync_view?.let {
            ViewUtils.hide(it)
        }
    }

    /**
     * Reading a lazy dialog here builds it if it was never shown. A null dialog counts as not
     * visible.
     */
    private fun isBookmarkDeletionDialogVisible(): Boolean =
        bookmarkDeletionDialog?.isShowing ?: false

    private fun isBulkDeletionDialogVisible(): Boolean =
        bulkDeletionDialog?.isShowing ?: false

    private fun isDeletionDialogVisible(): Boolean =
        deletionDialog?.isShowing ?: false

    private fun isRemoveCheckoutDialogVisible(): Boolean =
        removeCheckoutDialog?.isShowing ?: false

    private fun isSortDialogVisible(): Boolean =
        getSortDialogFragment()?.isVisible ?: false

    /**
     * The menu is invalidated first so it is prepared again for the new data. The publication id
     * is passed only when the arguments contain it, and null otherwise.
     */
    private fun loadLibrary(forceRefresh: Boolean) {
        activity?.invalidateOptionsMenu()
        val publicationId: Int? = arguments?.takeIf { it.containsKey(EXTRA_PUBLICATION_ID) }?.getInt(EXTRA_PUBLICATION_ID)
        presenter.loadMyLibrary(publicationId, forceRefresh)
    }

    private fun onNetworkError() {
        getFragments().forEach { it.onNetworkError() }
    }

    private fun onUnexpectedError() {
        getFragments().forEach { it.onUnexpectedError() }
    }

    /**
     * The title comes from the presenter. invalidate prepares the action mode menu again. Outside
     * edit mode nothing happens.
     */
    private fun refreshBulkModeTitle() {
        editActionMode?.apply {
            title = presenter.getBulkModeTitle()
            invalidate()
        }
    }

    /**
     * Every tab gets true only when the sort is ByPublication. This is skipped entirely inside a
     * publication detail.
     */
    private fun refreshIsGroupingByPublication() {
        if (!isInPublicationDetail) {
            getFragments().forEach { it.setGroupingByPublication(presenter.sortingSelected is ByPublication) }
        }
    }

    /**
     * The new state reaches the bulk callback only while an action mode exists. invalidate then
     * redraws the action menu with it.
     */
    private fun setArchiveMenuItemEnabled(enable: Boolean) {
        editActionMode?.apply {
            multipleSelectionModeListener?.setArchiveMenuItemEnabled(enable)
            invalidate()
        }
    }

    /**
     * Pins the toolbar when the current tab's fragment reports an empty library. Otherwise the
     * toolbar scrolls. A fragment that is not an EmptyLibraryCheck counts as not empty, and so
     * does a position past the end of getFragments. For example, position 2 with two fragments
     * gives a scrolling toolbar. Without a pager nothing changes.
     */
    private fun setCollapsingToolbar() {
        getViewPagerPosition()?.let { position ->
            if (getFragments().count() > position) {
                with(getFragments()[position] as? EmptyLibraryCheck) {
                    if (this?.isEmptyLibrary() == true) {
                        collapsingToolbarScroll(false)
                        return
                    }
                }
            }
            collapsingToolbarScroll(true)
        }
    }

    private fun setDeleteMenuItemEnabled(enable: Boolean) {
        editActionMode?.apply {
            multipleSelectionModeListener?.setDeleteMenuItemEnabled(enable)
            invalidate()
        }
    }

    private fun setDownloadMenuItemEnabled(enable: Boolean) {
        editActionMode?.apply {
            multipleSelectionModeListener?.setDownloadMenuItemEnabled(enable)
            invalidate()
        }
    }

    /**
     * Swaps between the enabled and disabled edit drawables. It does nothing without a context.
     */
    private fun setEditModeIcon(menuItem: MenuItem?, enable: Boolean) {
        context?.let {
            val iconResId = if (enable) {
                R.drawable.ic_action_edit_enabled
            } else {
                R.drawable.ic_action_edit_disabled
            }
            menuItem?.setIcon(iconResId)
        }
    }

    /**
     * Each tab gets the presenter data set that matches its libraryTabId. A tab with no id gets
     * nothing.
     */
    private fun setFragmentsDataSets() {
        getFragments().forEach {
            when (it.libraryTabId) {
                ISSUES -> it.setDataSet(presenter.dataSet)
                DOWNLOADED -> it.setDataSet(presenter.downloadedDataSet)
                ARCHIVED -> it.setDataSet(presenter.archivedDataSet)
                BOOKMARKS -> it.setDataSet(presenter.bookmarksDataSet)
                null -> null
            }
        }
    }

    /**
     * Called once the adapter has all fragments and again after state restore. This makes every
     * present tab fragment report to this class.
     */
    private fun setFragmentsListeners() {
        getFragments().forEach {
            it.setLibraryIssuesListener(listener = this)
            it.setLibraryBulkActionsListener(listener = this)
        }
    }

    private fun setUnarchiveMenuItemEnabled(enable: Boolean) {
        editActionMode?.apply {
            multipleSelectionModeListener?.setUnarchiveMenuItemEnabled(enable)
            invalidate()
        }
    }

    /**
     * Setting offscreenPageLimit to the number of tabs keeps every tab fragment alive, so
     * getFragments can reach all of them at once. A page change notifies the presenter and works
     * out the toolbar scroll mode again. Tablets get fixed tabs and phones get scrollable ones.
     */
    private fun setUpViewPager() {
        // A recreated view gets a new adapter: the observer registered on the previous one goes with it.
        adapterDataSetObserver = null
        pagerAdapter = LibraryPagerAdapter(
            fragmentManager = childFragmentManager,
            tabTitles = resources.getStringArray(R.array.my_library_tabs),
            tabs = fragmentKeys
        )
        library_view_pager?.offscreenPageLimit = fragmentKeys.size
        library_view_pager?.adapter = pagerAdapter
        library_view_pager?.let { viewPager ->
            PagerUtils.addOnPageChangeListener(viewPager) {
                presenter.onPageChanged()
                setCollapsingToolbar()
            }
        }
        library_tab_layout?.setupWithViewPager(library_view_pager)
        if (resources.getBoolean(SdkR.bool.isTablet)) {
            library_tab_layout.tabMode = TabLayout.MODE_FIXED
        } else {
            library_tab_layout.tabMode = TabLayout.MODE_SCROLLABLE
        }
        showTabsIfNeeded()
    }

    /**
     * Builds the Dagger component with this fragment in both modules and injects the fields. It
     * must run before any presenter use, which is why it comes first in onCreate.
     */
    private fun setupComponent() =
        LibraryComponent.builder()
            .applicationComponent(applicationComponent())
            .fragmentModule(FragmentModule(fragment = this))
            .libraryModule(LibraryModule(fragment = this))
            .build()
            .inject(fragment = this)

    /**
     * The button lambdas are set again on each call so they capture this item. The boolean passed
     * to deleteIssue follows the bookmark choice: Yes passes false and No passes true. The bulk
     * version likewise passes false for keep_bookmarks and true for delete_bookmarks.
     */
    private fun showDeleteDialogCheckingBookmarksFor(issueItem: IssueItem) =
        bookmarkDeletionDialog?.run {
            setTitle(getString(R.string.my_library_issue_deletion_title))
            setMessage(getString(R.string.delete_issue_bookmark, "${issueItem.publicationName} - ${issueItem.name}"))
            setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes)) { _, _ ->
                presenter.deleteIssue(issueItem, false)
            }
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no)) { _, _ ->
                presenter.deleteIssue(issueItem, true)
            }
            setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), cancelListener)
            show()
        }

    /**
     * A plain confirmation. Confirm always calls deleteIssue with true.
     */
    private fun showDeleteDialogFor(issueItem: IssueItem) =
        deletionDialog?.run {
            setTitle(getString(R.string.my_library_issue_deletion_title))
            setMessage(getString(R.string.my_library_entitlement_deletion_confirmation))
            setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm)) { _, _ ->
                presenter.deleteIssue(issueItem, true)
            }
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener)
            show()
        }

    /**
     * Reverses clear and showSyncInProgress for the pager, and applies the tab-count rule to the
     * strip again.
     */
    private fun showLibrary() {
        showTabsIfNeeded()
        library_view_pager?.let {
            ViewUtils.show(it)
        }
    }

    private fun showLoading(showLoading: Boolean) =
        getFragments().forEach { it.showLoading(showLoading) }

    /**
     * Only the positive button is set again per item. Title and message come from how the dialog
     * was built.
     */
    private fun showRemoveCheckoutDialogFor(issueItem: IssueItem) =
        removeCheckoutDialog?.run {
            setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm)) { _, _ ->
                presenter.uncheckout(issueItem)
            }
            show()
        }

    /**
     * Hides the pager and shows the sync view with an indeterminate bar. A later SyncChanged
     * render hides the sync view, and SYNCED shows the pager again.
     */
    private fun showSyncInProgress() {
        library_view_pager?.let {
            ViewUtils.hide(it)
        }
        library_sync_view?.let {
            ViewUtils.show(it)
        }
        library_sync_view?.library_sync_progress_bar?.isIndeterminate = true
    }

    private fun showTabsIfNeeded() {
        library_tab_layout?.visibility = if (areTabsEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Undoes enableEditMode: it resets the status bar colour, finishes the action mode, and hides
     * select-all, which also deselects everything through onSelectAllChanged(false). It then
     * allows swiping again and takes every tab out of edit mode.
     */
    override fun disableEditMode() {
        changeStatusBarColor(SdkR.color.quinary_label)
        editActionMode?.finish()
        hideSelectAllView()
        toggleViewPagerSwipe(enable = true)
        getFragments().forEach {
            it.toggleEditMode(enabled = false)
        }
    }

    /**
     * Dismisses the dialog and clears the reference only when the dialog is added. Otherwise the
     * reference stays set.
     */
    override fun dismissForbiddenDialogError() {
        forbiddenDownloadDialog?.let {
            if (it.isAdded) {
                it.dismiss()
                forbiddenDownloadDialog = null
            }
        }
    }

    /**
     * A new callback is built on each entry, bound to the presenter's current tab. If there is no
     * view, startActionMode is never called and editActionMode stays null. The title refresh then
     * does nothing.
     */
    override fun enableEditMode() {
        multipleSelectionModeListener = BulkActionModeCallback(
            context = context,
            libraryTabId = presenter.getLibraryTabId(),
            libraryActionModeListener = this
        )
        changeStatusBarColor(SdkR.color.surface_border_color)
        editActionMode = getView()?.startActionMode(multipleSelectionModeListener)
        refreshBulkModeTitle()
        showSelectAllView()
        toggleViewPagerSwipe(enable = false)
        getFragments().forEach {
            it.toggleEditMode(enabled = true)
        }
    }

    /**
     * Forces a refresh and leaves bulk mode. It also runs when the connection comes back.
     */
    override fun fetchItems() {
        presenter.fetchLibraryItems(forceRefresh = true)
        presenter.toggleBulkMode(false)
    }

    /**
     * A position outside the tab list falls back to ISSUES. For example, tabs [ISSUES, ARCHIVED]
     * at position 5 give ISSUES.
     */
    override fun getLibraryTabIdByPosition(position: Int) =
        fragmentKeys.getOrNull(position) ?: ISSUES

    /**
     * Null before the view exists or after it is gone.
     */
    override fun getViewPagerPosition(): Int? {
        return library_view_pager?.currentItem
    }

    override fun goBackToShop() {
        presenter.goBackToShop()
    }

    /**
     * These four hide methods touch a tab only when its fragment is added.
     */
    override fun hideEmptyArchived() {
        getFragment(ARCHIVED)?.takeIf { it.isAdded }?.hideEmptyView()
    }

    override fun hideEmptyBookmarks() {
        getFragment(BOOKMARKS)?.takeIf { it.isAdded }?.hideEmptyView()
    }

    override fun hideEmptyDownloads() {
        getFragment(DOWNLOADED)?.takeIf { it.isAdded }?.hideEmptyView()
    }

    override fun hideEmptyLibrary() {
        getFragment(ISSUES)?.takeIf { it.isAdded }?.hideEmptyView()
    }

    /**
     * The cast is nullable, so nothing happens while detached.
     */
    override fun hideProgress() {
        (activity as AppCompatActivity?)?.hideProgress()
    }

    /**
     * Deselects everything through the presenter first, then hides the view.
     */
    override fun hideSelectAllView() {
        onSelectAllChanged(false)
        library_select_all?.hide()
    }

    /**
     * Gives the activity RESULT_OK for whoever started it.
     */
    override fun informParent() {
        activity?.setResult(AppCompatActivity.RESULT_OK)
    }

    override fun notifyIssueHidden(issueName: String) =
        pushNotificationManager.showHiddenIssueNotification(issueName)

    override fun notifyIssueRevoked(issueName: String) =
        pushNotificationManager.showRevokedIssueNotification(issueName)

    override fun notifyIssuesHidden(publicationCount: Int) =
        pushNotificationManager.showHiddenIssuesNotification(publicationCount)

    override fun notifyIssuesRevoked(publicationCount: Int) =
        pushNotificationManager.showRevokedIssuesNotification(publicationCount)

    /**
     * The pager must exist before the completion wait can hook its adapter. Grouping, listeners
     * and the forced first load then run only once every tab fragment is present.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpViewPager()
        doOnAdapterCompletedRenderingFragments {
            refreshIsGroupingByPublication()
            setFragmentsListeners()
            loadLibrary(true)
        }
        activity?.run {
            collapsingToolbar = findViewById(SdkR.id.collapsing_toolbar)
        }
    }

    /**
     * Only RESULT_OK counts, and any other request code leaves the library as it is. The reload is
     * not forced, unlike the first load.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Request codes whose successful result requires reloading the library
            when (requestCode) {
                1001, 64206, in 1004..1012 -> loadLibrary(false)
            }
        }
    }

    /**
     * Wraps the single item in a list so it takes the same path as bulk archiving.
     */
    fun onArchiveEntitlementViewClicked(issueItem: IssueItem, archive: Boolean) =
        presenter.changeArchivedStateIssueItems(listOf(issueItem), archive)

    /**
     * Sticky, so the last BookmarkEvent posted before registration is delivered on register. It is
     * never removed here, so each new registration delivers it again. The refresh is not forced.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onBookmarkEvent(bookmarkEvent: BookmarkEvent) {
        presenter.fetchLibraryItems(forceRefresh = false)
    }

    /**
     * Archive, unarchive and download each leave bulk mode right after starting the action.
     */
    override fun onBulkArchivedClicked() {
        presenter.bulkArchivingIssues(archive = true)
        presenter.toggleBulkMode(false)
    }

    /**
     * Does not leave bulk mode itself. The buttons of the bulk delete dialogs do that.
     */
    override fun onBulkDeleteClicked() =
        presenter.bulkDeleteItems()

    override fun onBulkDownloadClicked() {
        presenter.bulkDownloadIssues()
        presenter.toggleBulkMode(false)
    }

    override fun onBulkUnArchivedClicked() {
        presenter.bulkArchivingIssues(archive = false)
        presenter.toggleBulkMode(false)
    }

    /**
     * Receives cancels from every dialog built with this fragment as cancel listener.
     */
    override fun onCancel(di: DialogInterface) =
        presenter.onLoadingCancelled()

    override fun onCancelDownloadingIssue(issueItem: IssueItem) =
        presenter.onLoadingIssueCancelled(issueItem)

    override fun onClickItem(libraryItem: LibraryItem) =
        presenter.onLibraryItemClicked(libraryItem)

    override fun onConnectionAvailable() =
        fetchItems()

    /**
     * Injection must come before setHasOptionsMenu, because preparing the menu reads the
     * presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupComponent()
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_library, menu)
    }

    /**
     * The synthetic view properties used across this class resolve only after this layout is
     * inflated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_library, container, false)

    override fun onConnectionLost() {}

    /**
     * Remembers the item so a dialog dismissed in onPause can be saved. The choice of delete
     * dialog is left to the presenter.
     */
    fun onDeleteEntitlementViewClicked(issueItem: IssueItem) {
        currentDeleteIssueItem = issueItem
        presenter.checkForIssueBookmarksWhenDeleteClicked(issueItem)
    }

    /**
     * Posts LibraryDeletionDoneEvent for other EventBus subscribers, then leaves bulk mode.
     */
    override fun onDeletionDone() {
        deletionDialog?.dismiss()
        EventBus.getDefault().post(LibraryDeletionDoneEvent)
        presenter.toggleBulkMode(false)
    }

    override fun onDestroyActionMode() = presenter.toggleBulkMode(false)

    /**
     * clearSnackBar comes from BaseFragment and runs after detaching.
     */
    override fun onDetach() {
        super.onDetach()
        clearSnackBar()
    }

    override fun onDialogCancelIssueSuccess() {
        presenter.updateIssueAsCancelled()
    }

    /**
     * Clearing the reference lets the next blocked download show a new dialog.
     */
    override fun onDialogClosed() {
        forbiddenDownloadDialog = null
    }

    /**
     * A dismissed sort dialog must not be marked for restore.
     */
    override fun onDismissLibrarySort() {
        restoreFilterDialogState = false
    }

    fun onDownloadEntitlementViewClicked(issueItem: IssueItem) =
        presenter.downloadIssueItem(issueItem)

    /**
     * Also sticky, so an expired-issue deletion posted while paused is still reported once this
     * fragment registers again. It is removed once reported, so a later resume does not repeat it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onExpiredIssuesCompleted(issuesDeleted: ExpiredIssuesDeletedEvent) {
        EventBus.getDefault().removeStickyEvent(issuesDeleted)
        // The presenter builds the wording from the current tab and the event's count, issue name
        // and publication name.
        showMessage(presenter.getDeletionMessage(libraryTabId = presenter.getLibraryTabId(), issuesCount = issuesDeleted.size, deletedIssueName = issuesDeleted.issueName, publicationName = issuesDeleted.publicationName))
    }

    /**
     * The menu is prepared again, so configureMenuItems brings back filter and edit for an empty
     * query. The stored query is also applied again.
     */
    override fun onLibrarySearchViewCollapsed() {
        activity?.invalidateOptionsMenu()
        executeSearch(presenter.searchQuery)
        presenter.toggleSearchAction(false)
    }

    /**
     * Edit asks for bulk mode with inFragments false. Search returns true only if the search view
     * was collapsed when tapped, so an expanded view passes the tap on.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem) =
        when (menuItem.itemId) {
            R.id.edit_action -> {
                toggleBulkMode(true, inFragments = false)
                true
            }
            R.id.filter_action -> {
                presenter.onFilterActionSelected()
                true
            }
            R.id.search_action -> {
                val searchExpanded = searchView?.let { ViewUtils.isSearchExpanded(it) } ?: false
                presenter.toggleSearchAction(searchExpanded)
                !searchExpanded
            }
            else -> super.onOptionsItemSelected(menuItem)
        }

    /**
     * EventBus is unregistered first so no events arrive while paused. Each dialog still showing
     * is dismissed and its flag set, all before super.onPause.
     */
    override fun onPause() {
        EventBus.getDefault().unregister(this)
        presenter.unregisterDownloadListener()
        presenter.toggleBulkMode(false)
        if (isDeletionDialogVisible()) {
            deletionDialog?.dismiss()
            restoreDeleteDialogState = true
        }
        if (isBulkDeletionDialogVisible()) {
            bulkDeletionDialog?.dismiss()
            restoreBulkDeleteDialogState = true
        }
        if (isRemoveCheckoutDialogVisible()) {
            removeCheckoutDialog?.dismiss()
            restoreRemoveCheckoutDialogState = true
        }
        if (isSortDialogVisible()) {
            getSortDialogFragment()?.dismiss()
            restoreFilterDialogState = true
        }
        if (isBookmarkDeletionDialogVisible()) {
            bookmarkDeletionDialog?.dismiss()
            restoreDeleteBookmarksDialog = true
        }
        super.onPause()
    }

    /**
     * The menu is configured here on every invalidation, not just once on creation.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        configureMenuItems(menu)
    }

    override fun onPublicationClicked(publicationId: Int, publicationName: String) {
        presenter.onPublicationItemClicked(publicationName, publicationId)
    }

    /**
     * Collapses an open search and tells the presenter it is off.
     */
    override fun onRefreshResetSearch() {
        clearSearchView()
    }

    /**
     * Remembers the item for state saving, then shows the remove-checkout dialog directly.
     */
    fun onRemoveEntitlementViewClicked(issueItem: IssueItem) {
        currentDeleteIssueItem = issueItem
        showRemoveCheckoutDialogFor(issueItem)
    }

    /**
     * The isRegistered check avoids a second register, which EventBus rejects, when
     * setMenuVisibility has already registered this fragment.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        presenter.registerDownloadListener()
    }

    /**
     * The per-item dialogs save their item and flag only when an item exists. The bookmark dialog
     * writes its entry even when the item is null. Bulk and filter flags, the selected ids and the
     * pager position are always written. Without a view the position is -1. Without a sort dialog,
     * Default's value is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (restoreDeleteDialogState) {
            currentDeleteIssueItem?.apply {
                outState.putParcelable(CURRENT_ENTITLEMENT_TO_DELETE,
                        this)
                outState.putBoolean(SHOW_DELETE_DIALOG, true)
            }
        }
        if (restoreRemoveCheckoutDialogState) {
            currentDeleteIssueItem?.apply {
                outState.putParcelable(CURRENT_ENTITLEMENT_TO_REMOVE_CHECKOUT,
                        this)
                outState.putBoolean(SHOW_REMOVE_CHECKOUT_DIALOG, true)
            }
        }
        if (restoreDeleteBookmarksDialog) {
            outState.putParcelable(CURRENT_ENTITLEMENT_TO_REMOVE_BOOKMARKS,
                    currentDeleteIssueItem)
            outState.putBoolean(SHOW_DELETE_BOOKMARK_DIALOG, true)
        }
        outState.putBoolean(SHOW_BULK_DELETE_DIALOG, restoreBulkDeleteDialogState)
        outState.putBoolean(SHOW_FILTER_DIALOG, restoreFilterDialogState)
        outState.putInt(SORTING_SELECTED, getSortDialogFragment()?.selectedSortType?.value ?: SortType.Default.value)
        outState.putString(QUERY_SEARCH, presenter.searchQuery)
        outState.putIntegerArrayList(SELECTED_ITEMS, ArrayList(selectedIssuesIds))
        outState.putInt(EDIT_MODE_POSITION, getViewPagerPosition() ?: -1)
        super.onSaveInstanceState(outState)
    }

    /**
     * Deselecting only toggles and refreshes. onSelectAll is called only when selecting.
     */
    override fun onSelectAllChanged(selected: Boolean) {
        presenter.toggleSelectAll(selected)
        presenter.refreshViewAfterSelect()
        if (selected) presenter.onSelectAll()
    }

    /**
     * Renders Loaded, which pushes the current data sets to every tab again.
     */
    override fun onSomethingChanged() = render(LibraryStatus.Loaded)

    /**
     * Invalidating the menu leads through configureEditModeEnableConfig to the edit icon and the
     * grouping flag.
     */
    override fun onSortSelected(sortingSelected: SortType) {
        presenter.sortingSelected = sortingSelected
        activity?.invalidateOptionsMenu()
    }

    /**
     * currentDeleteIssueItem is read three times. A later key wins only when present, so a missing
     * key keeps the item read before it.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.run {
            selectedIssuesIds = getIntegerArrayList(SELECTED_ITEMS)!!
            library_view_pager?.currentItem = getInt(EDIT_MODE_POSITION)
            restoreFilterDialogState = getBoolean(SHOW_FILTER_DIALOG)
            sortingSelectedValue = getInt(SORTING_SELECTED)
            restoreDeleteDialogState = getBoolean(SHOW_DELETE_DIALOG)
            currentDeleteIssueItem = getParcelable(CURRENT_ENTITLEMENT_TO_DELETE)
            restoreRemoveCheckoutDialogState = getBoolean(SHOW_REMOVE_CHECKOUT_DIALOG)
            currentDeleteIssueItem = getParcelable(CURRENT_ENTITLEMENT_TO_REMOVE_CHECKOUT) ?: currentDeleteIssueItem
            restoreDeleteBookmarksDialog = getBoolean(SHOW_DELETE_BOOKMARK_DIALOG)
            currentDeleteIssueItem = getParcelable(CURRENT_ENTITLEMENT_TO_REMOVE_BOOKMARKS) ?: currentDeleteIssueItem
            restoreBulkDeleteDialog = getBoolean(SHOW_BULK_DELETE_DIALOG)
        }
        pagerAdapter?.restore()
        setFragmentsListeners()
        // So it is for a restored sort dialog.
        getSortDialogFragment()?.setLibrarySortListener(this)
    }

    /**
     * A PDF page takes priority over an article. For example, pdfPage 3 with articleId 7 opens
     * page 3. With neither, the issue opens from the deep link ids.
     */
    override fun openReader(publicationId: Int, issueId: Int, pdfPage: Int?, articleId: Int?) {
        when {
            pdfPage != null -> presenter.openPdfIssuePage(publicationId, issueId, pdfPage)
            articleId != null -> presenter.openIssueArticleById(publicationId = publicationId, issueId = issueId, articleId = articleId)
            else -> presenter.openIssueItemFromDeeplink(publicationId, issueId)
        }
    }

    /**
     * Loading passes its flag to every tab. Loaded pushes data sets, hides loading and shows the
     * pager.
     */
    override fun render(status: LibraryStatus) {
        when (status) {
            is LibraryStatus.Loading -> showLoading(status.showLoading)
            is LibraryStatus.Loaded -> {
                setFragmentsDataSets()
                hideLoading()
                showLibrary()
            }
            is LibraryStatus.SyncChanged -> {
                // The sync view is hidden first. SYNCING then hides the pager and locks both
                // swipes, SYNCED unlocks them and shows the pager, and ERROR shows a retry
                // snackbar.
                hideSyncInProgress()
                when (status.syncStatus) {
                    SYNCING -> {
                        toggleSwipeToRefresh(enable = false)
                        toggleViewPagerSwipe(enable = false)
                        setFragmentsDataSets()
                        showSyncInProgress()
                    }
                    SYNCED -> {
                        toggleSwipeToRefresh(enable = true)
                        toggleViewPagerSwipe(enable = true)
                        showLibrary()
                    }
                    ERROR -> showSyncError()
                    else -> {}
                }
            }
            is LibraryStatus.Error -> {
                // Loading is hidden whatever the error type. Empty clears the screen, while the
                // other types leave the display to each tab.
                hideLoading()
                when (status.errorType) {
                    Unexpected -> onUnexpectedError()
                    Network -> onNetworkError()
                    Empty -> clear()
                }
            }
        }
    }

    /**
     * Registers for events only while visible, with the same double-register guard as onResume.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (isVisible) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        }
    }

    override fun setToolbarMenuVisibility(visible: Boolean) =
        setHasOptionsMenu(visible)

    /**
     * One issue gives a message naming its publication and issue. More than one gives a counted
     * message; for example, 3 archived issues give bulk_items_archived with 3. An empty list shows
     * nothing.
     */
    override fun showBulkArchiveSuccess(archiving: Boolean, issues: List<IssueItem>) =
        if (issues.count() == 1) {
            issues.single().let {
                val message = getString(
                    if (archiving) R.string.my_library_issue_archive_success
                    else R.string.my_library_issue_unarchive_success,
                    it.publicationName, it.name
                )
                showSnackbar(message)
            }
        } else if (issues.count() > 1) {
            val message = getString(
                if (archiving) R.string.my_library_bulk_items_archived
                else R.string.my_library_bulk_items_unarchived,
                issues.count()
            )
            showSnackbar(message)
        } else {
            // suppress warning
        }

    /**
     * The count picks the plural form and is also formatted into it. Both buttons leave bulk mode,
     * and confirm deletes with true.
     */
    override fun showBulkDeleteDialog(itemsToDelete: List<IssueItem>) {
        itemsToDelete.count().let {
            bulkDeletionDialog?.run {
                setMessage(resources.getQuantityString(R.plurals.my_library_entitlements_deletion_confirmation, it, it))
                setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm)) { _, _ ->
                    presenter.deleteIssues(itemsToDelete, true)
                    presenter.toggleBulkMode(false)
                }
                setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { dialog, _ ->
                    dialog.cancel()
                    presenter.toggleBulkMode(false)
                }
                show()
            }
        }
    }

    /**
     * Reuses the single bookmark dialog with new title, message and buttons. All three choices
     * leave bulk mode.
     */
    override fun showBulkDeleteWithBookmarksDialog(itemsToDelete: List<IssueItem>) {
        bookmarkDeletionDialog?.apply {
            setTitle(getString(R.string.delete_issues))
            setMessage(getString(R.string.delete_issues_bookmark))
            setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.keep_bookmarks)) { _, _ ->
                presenter.deleteIssues(itemsToDelete, false)
                presenter.toggleBulkMode(false)
            }
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete_bookmarks)) { _, _ ->
                presenter.deleteIssues(itemsToDelete, true)
                presenter.toggleBulkMode(false)
            }
            setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
                presenter.toggleBulkMode(false)
            }
            show()
        }
    }

    override fun showBulkDownloadStart(count: Int) =
        showSnackbar(
            message = String.format(getString(R.string.bulk_items_downloading), count),
            duration = 2
        )

    /**
     * Nothing shows when the builder is null. Renew passes a fixed source screen string.
     */
    override fun showCheckoutExpiredMessage(publicationId: Int, issueId: Int) {
        renewExpiredCheckoutDialogBuilder?.run {
            setPositiveButton(R.string.renew) { _, _ ->
                val sourceScreen = getString(R.string.an_value_open_issue_profile_source_screen_renew_sub)
                presenter.renewSubscription(publicationId, issueId, sourceScreen)
            }
            create()?.show()
        }
    }

    override fun showDeleteIssueDialog(issueItem: IssueItem) = showDeleteDialogFor(issueItem)

    override fun showDeleteIssueWithBookmarksDialog(issueItem: IssueItem) = showDeleteDialogCheckingBookmarksFor(issueItem)

    /**
     * Counts only selected entries that have a bookmark item. For example, 5 entries with 3
     * selected, one of them without a bookmark, give a quantity of 2. This reuses deletionDialog,
     * and showDeleteDialogFor sets its own buttons again when used. Nothing happens without a
     * bookmarks data set.
     */
    override fun showDeletionBookmarksDialog() {
        presenter.bookmarksDataSet?.let { dataSet ->
            val selectedBookmarks = dataSet.filter { it.isSelected }.mapNotNull { it.bookmarkItem }
            val quantity = selectedBookmarks.count()
            deletionDialog?.apply {
                setMessage(resources.getQuantityString(R.plurals.my_lib_bookmark_deletion_confirmation, quantity, quantity))
                setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), bookmarksDeletionListener(bookmarkItems = selectedBookmarks, libraryView = this@LibraryFragment))
            }?.show()
        }
    }

    /**
     * Shown only while attached. Retry opens the issue again through the presenter.
     */
    override fun showDownloadNetworkError(exception: Throwable, issueItem: IssueItem) {
        if (activity != null) {
            showSnackbar(getString(R.string.network_error), getString(R.string.retry), View.OnClickListener {
                presenter.openIssueItem(issueItem)
            })
        }
    }

    override fun showDownloadUnexpectedError(exception: Throwable, issueItem: IssueItem) {
        if (activity != null) {
            showSnackbar(getString(R.string.unexpected_error), getString(R.string.retry), View.OnClickListener {
                presenter.openIssueItem(issueItem)
            })
        }
    }

    /**
     * A search result picks the generic not-found texts; otherwise the tab's own empty texts are
     * used. The icon stays the same.
     */
    override fun showEmptyArchived(fromSearch: Boolean) {
        getFragment(ARCHIVED)?.apply {
            if (fromSearch) {
                showEmptyView(getString(R.string.no_entitlements_found_title), getString(R.string.no_entitlements_found_message), R.drawable.ic_empty_archived)
            } else {
                showEmptyView(getString(R.string.no_issues_archived_title), getString(R.string.no_issues_archived), R.drawable.ic_empty_archived)
            }
        }
    }

    override fun showEmptyBookmarks(fromSearch: Boolean) {
        getFragment(BOOKMARKS)?.apply {
            if (fromSearch) {
                showEmptyView(getString(R.string.no_entitlements_found_title), getString(R.string.no_entitlements_found_message), R.drawable.ic_empty_bookmarks)
            } else {
                showEmptyView(getString(R.string.no_articles_bookmarked_title), getString(R.string.no_articles_bookmarked), R.drawable.ic_empty_bookmarks)
            }
        }
    }

    override fun showEmptyDownloads(fromSearch: Boolean) {
        getFragment(DOWNLOADED)?.apply {
            if (fromSearch) {
                showEmptyView(getString(R.string.no_entitlements_found_title), getString(R.string.no_entitlements_found_message), R.drawable.ic_empty_downloads)
            } else {
                showEmptyView(getString(R.string.no_issues_downloaded_title), getString(R.string.no_issues_downloaded), R.drawable.ic_empty_downloads)
            }
        }
    }

    /**
     * Unlike the other tabs, ISSUES must also be visible. The non-search variant shows actions and
     * has no message.
     */
    override fun showEmptyLibrary(fromSearch: Boolean) {
        getFragment(ISSUES)?.takeIf { it.isAdded && it.isVisible }?.run {
            if (fromSearch) {
                showEmptyView(getString(R.string.no_entitlements_found_title),
                        getString(R.string.no_entitlements_found_message),
                        R.drawable.ic_empty_entitlements)
            } else {
                showEmptyView(getString(R.string.no_entitlements),
                        iconResId = R.drawable.ic_empty_entitlements, showActions = true)
            }
        }
    }

    override fun showFetchZenithIdError() {
        Toast.makeText(activity,
                getString(R.string.error_retrieving_google_account),
                Toast.LENGTH_SHORT).show()
    }

    /**
     * If a sort dialog already exists under its tag, no new one is shown. A new dialog goes into
     * the activity's fragment manager with this fragment as listener.
     */
    override fun showFiltersDialog(sorting: SortType) {
        activity?.run {
            getSortDialogFragment() ?: run {
                LibrarySortDialogFragment.newInstance(sorting).apply {
                    setLibrarySortListener(this@LibraryFragment)
                }.show(supportFragmentManager, LibrarySortDialogFragment.TAG)
            }
        }
    }

    override fun showForbiddenDownloadByUserPreferencesError(issueItem: IssueItem) {
        // Uses the item's publication and issue ids.
        showForbiddenDownloadByUserPreferencesError(issueItem.publicationId, issueItem.issueId)
    }

    override fun showIssueDownloadComplete(publicationName: String, issueName: String) {
        val message = "$publicationName, $issueName"
        showSnackbar(message = String.format(getString(R.string.my_library_issue_download_success), message))
    }

    override fun showMessage(message: String) = showSnackbar(message)

    override fun showMyLibrarySnackBar(message: String, actionText: String?, listener: View.OnClickListener?) =
        showSnackbar(message, actionText, listener)

    override fun showProgress() {
        (activity as AppCompatActivity?)?.showProgress(false)
    }

    override fun showSelectAllView() {
        library_select_all?.run {
            setOnLibrarySelectAllListener(listener = this@LibraryFragment)
            show()
        }
    }

    override fun showSyncError() {
        showSnackbar(getString(R.string.library_sync_error),
                getString(R.string.retry), View.OnClickListener {
            presenter.loadMyLibrary(forceRefresh = true)
        })
    }

    override fun showUnexpectedError(e: Throwable) {
        Log.e(TAG, "deletion error", e)
        Toast.makeText(context, R.string.unexpected_error, Toast.LENGTH_SHORT).show()
    }

    override fun showUserOfflineForReadingACheckoutError() {
        activity?.run {
            AlertDialog.Builder(this).apply {
                setMessage(R.string.error_checkouts_no_internet)
                setPositiveButton(android.R.string.ok, null)
                show()
            }
        }
    }

    /**
     * Shown only while added and when no dialog is open. If newInstance returns null, the
     * reference stays null.
     */
    override fun showForbiddenDownloadByUserPreferencesError(
        publicationId: Int,
        issueId: Int,
        currentCountryId: Int?,
        activeSubscriptionsCountryId: Int?
    ) {
        if (isAdded && forbiddenDownloadDialog == null) {
            forbiddenDownloadDialog = ForbiddenDownloadDialog.newInstance(publicationId, issueId, currentCountryId, activeSubscriptionsCountryId)?.also {
                it.show(childFragmentManager, ForbiddenDownloadDialog.TAG)
            }
        }
    }

    override fun toggleBulkMode(isEnabled: Boolean, inFragments: Boolean) {
        presenter.toggleBulkMode(isEnabled, inFragments)
    }

    /**
     * Sets swipe-to-refresh on every present tab.
     */
    override fun toggleSwipeToRefresh(enable: Boolean) =
        getFragments().forEach {
            it.toggleSwipeToRefresh(enable)
        }

    /**
     * Disabling also disables the tab strip. Enabling enables it again and reapplies the tab
     * visibility rule.
     */
    override fun toggleViewPagerSwipe(enable: Boolean) {
        library_view_pager?.setSwipeable(enable)
        if (enable) {
            ViewUtils.enable(library_tab_layout)
            showTabsIfNeeded()
        } else {
            ViewUtils.disable(library_tab_layout)
        }
    }

    /**
     * A null argument leaves that menu item as it is. The title is always refreshed.
     */
    override fun updateBulkModeView(libraryTabId: LibraryTab, enableMenuItemDelete: Boolean?, enableMenuItemArchive: Boolean?, enableMenuItemUnarchive: Boolean?, visibilityDownload: Boolean?) {
        visibilityDownload?.let(::setDownloadMenuItemEnabled)
        enableMenuItemDelete?.let(::setDeleteMenuItemEnabled)
        enableMenuItemArchive?.let(::setArchiveMenuItemEnabled)
        enableMenuItemUnarchive?.let(::setUnarchiveMenuItemEnabled)
        refreshBulkModeTitle()
    }

    /**
     * Bundle keys. The EXTRA_ keys are read from the arguments, and the rest are keys of the saved
     * state.
     */
    companion object {
        private val TAG = LibraryFragment::class.java.simpleName
        private const val EXTRA_PUBLICATION_ID = "EXTRA_PUBLICATION_ID"
        private const val EXTRA_LIBRARY_TABS = "EXTRA_LIBRARY_TABS"
        private const val CURRENT_ENTITLEMENT_TO_REMOVE_BOOKMARKS = "CURRENT_ENTITLEMENT_TO_REMOVE_BOOKMARKS"
        private const val CURRENT_ENTITLEMENT_TO_REMOVE_CHECKOUT = "CURRENT_ENTITLEMENT_TO_REMOVE_CHECKOUT"
        private const val CURRENT_ENTITLEMENT_TO_DELETE = "CURRENT_ENTITLEMENT_TO_DELETE"
        private const val SHOW_FILTER_DIALOG = "SHOW_FILTER_DIALOG"
        private const val SHOW_BULK_DELETE_DIALOG = "SHOW_BULK_DELETE_DIALOG"
        private const val SHOW_DELETE_BOOKMARK_DIALOG = "SHOW_DELETE_BOOKMARK_DIALOG"
        private const val SHOW_DELETE_DIALOG = "SHOW_DELETE_DIALOG"
        private const val SHOW_REMOVE_CHECKOUT_DIALOG = "SHOW_REMOVE_CHECKOUT_DIALOG"
        private const val SORTING_SELECTED = "SORTING_SELECTED"
        private const val QUERY_SEARCH = "QUERY_SEARCH"
        private const val SELECTED_ITEMS = "SELECTED_ITEMS"
        private const val EDIT_MODE_POSITION = "EDIT_MODE_POSITION"
    }
}
