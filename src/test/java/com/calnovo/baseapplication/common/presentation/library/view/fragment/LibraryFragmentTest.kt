/*
 * Robolectric tests that drive the library screen of the home activity from start to finish.
 * Before each test, user 500 is signed in, the activity is built and set up, and the test waits
 * until the issues tab lists three rows. Each test then calls the fragment's handlers directly or
 * clicks, taps and measures real views. Results are checked through the presenter's data sets, the
 * tab fragments' views, snackbars, dialogs and the application component's repositories and SDK.
 * Loading, syncing and downloading finish off the test thread, so most checks poll with waitFor.
 * Explicit looper idling flushes queued main-thread work before the assertions that do not poll.
 */
package com.calnovo.baseapplication.common.presentation.library.view.fragment

import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.core.base.presentation.common.library.model.IssueItem
import app.core.base.presentation.common.library.model.LibraryItem
import app.core.base.presentation.common.library.model.SortType
import app.library.model.DownloadStatus
import com.calnovo.baseapplication.common.presentation.home.view.activity.HomeActivity
import com.calnovo.baseapplication.common.presentation.issue.view.custom.ForbiddenDownloadDialog
import com.calnovo.baseapplication.common.presentation.library.view.custom.LibrarySortDialogFragment
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication.Companion.waitFor
import com.calnovo.baseapplication.common.data.database.model.LibraryIssueTable
import com.calnovo.sdk.CalnovoSdk
import com.calnovo.sdk.presentation.content.event.ExpiredIssuesDeletedEvent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.clean.eating.R
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.Locale

/**
 * Runs under Robolectric, so the activity, fragments, dialogs, menus and main looper are framework
 * objects on the JVM, and each test starts from a new application instance.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryFragmentTest {
    /**
     * The cast only holds while Robolectric is set up to create TestCalnovoApplication; otherwise
     * every test fails when the class is constructed.
     */
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val component = app.applicationComponent
    /**
     * Kept so that tests can recreate, pause and resume the activity. After a recreate, the
     * activity and fragment fields below must be reassigned because the old instances are
     * destroyed.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var activity: HomeActivity
    private lateinit var fragment: LibraryFragment
    /**
     * A getter rather than a stored value, so after the fragment field is reassigned it reads the
     * new fragment's presenter.
     */
    private val presenter get() = fragment.presenter

    @Before
    fun openLibrary() {
        // A fixed locale keeps the literal texts compared below, such as "2 selected" and
        // "Downloaded (5 MB)", stable.
        Locale.setDefault(Locale.US)
        // Set before setup so that the first library load already runs for this user.
        component.provideUserManagerRepository().setUserId(500)
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        activity = controller.get()
        // The home activity must open on the library; any other current fragment makes this cast
        // throw.
        fragment = activity.currentFragment() as LibraryFragment
        // The first sync yields three active issues (1001, 1301 and 1002), so three rows mean the
        // list is loaded.
        waitFor { rows(LibraryTab.ISSUES) == 3 }
    }

    /**
     * Yields null while the tab's view or adapter does not exist yet; a comparison such as == 3 is
     * then false and waitFor keeps polling.
     */
    private fun rows(tab: LibraryTab) = tab(tab).view?.findViewById<RecyclerView>(R.id.library_tab_list)?.adapter?.itemCount

    /**
     * Casts every item to IssueItem, so a list holding any other LibraryItem type throws here.
     */
    private fun List<LibraryItem>.ids() = map { (it as IssueItem).issueId }
    /**
     * Searches the active and archived sets together, so an issue is found on whichever side it
     * has moved to; single throws if the id is absent or appears in both sets.
     */
    private fun issue(id: Int) = presenter.dataSet.plus(presenter.archivedDataSet).map { it as IssueItem }.single { it.issueId == id }
    /**
     * Picks the child tab fragment by its tab id; single requires exactly one such fragment per
     * id.
     */
    private fun tab(tab: LibraryTab) = fragment.childFragmentManager.fragments.filterIsInstance<LibraryTabFragment>().single { it.libraryTabId == tab }
    private fun LibraryTabFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun LibraryTabFragment.shows(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Null while no snackbar is shown, which lets tests wait for a snackbar to disappear.
     */
    private fun snackbar() = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    private fun menuItem(id: Int) = shadowOf(activity).optionsMenu.findItem(id)
    /**
     * Assumes the latest dialog is an AppCompat AlertDialog, so its buttons can be read and
     * clicked.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun clickDialog(which: Int) = latestDialog().getButton(which).performClick()
    /**
     * The sort dialog lives in the fragment's parent manager under its tag, so it can be found
     * again after the activity is recreated; it is null until shown.
     */
    private fun sortDialog() = fragment.parentFragmentManager.findFragmentByTag(LibrarySortDialogFragment.TAG) as LibrarySortDialogFragment?
    private fun rowViews(tab: LibraryTab) = tab(tab).requireView().findViewById<RecyclerView>(R.id.library_tab_list).run {
        // Without a window the RecyclerView never lays out on its own, so it is measured at 1080
        // px wide with an unspecified height and laid out in a 1080 by 3000 box. Only the rows
        // bound by that layout are returned.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        layout(0, 0, 1080, 3000)
        (0 until childCount).map { getChildAt(it) }
    }
    /**
     * Finds the row by its title text and returns its status text, or null if no laid-out row has
     * that title.
     */
    private fun status(tab: LibraryTab, title: String) = rowViews(tab).firstOrNull { it.findViewById<TextView>(R.id.library_item_title)?.text == title }
        ?.findViewById<TextView>(R.id.library_item_status)?.text?.toString()
    /** A sync while the API replacement is down fails; its Retry syncs again. */
    private fun failSyncAndRetry() {
        // The failing refresh runs inside the block. The Retry click comes after the block, so the
        // second sync runs with the API reachable again.
        app.withApiDown {
            presenter.loadMyLibrary(forceRefresh = true)
            waitFor { snackbar() == app.getString(R.string.library_sync_error) }
        }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
    }
    /**
     * Sends a real DOWN then UP touch at (1, 1) so the view's own touch handling runs. Idling
     * after each event lets the click that the UP posts run before the next step.
     */
    private fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 1f, 1f, 0))
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun theFourTabsFillAndFailuresShowTheirError() {
        // The initial sort puts 1301 between 1001 and 1002; 1101 starts archived.
        assertEquals(listOf(1001, 1301, 1002), presenter.dataSet.ids())
        assertEquals(listOf(1101), presenter.archivedDataSet.ids())
        // Nothing is downloaded yet, so the Downloaded tab shows its empty state and not a list.
        assertTrue(tab(LibraryTab.DOWNLOADED).shows(R.id.library_tab_empty))
        assertEquals(app.getString(R.string.no_issues_downloaded_title), tab(LibraryTab.DOWNLOADED).text(R.id.library_tab_empty_title))
        assertEquals(app.getString(R.string.no_articles_bookmarked_title), tab(LibraryTab.BOOKMARKS).text(R.id.library_tab_empty_title))
        // after the sync, a tab opens with a tap
        tap(fragment.requireView().findViewById<TabLayout>(R.id.library_tab_layout).getTabAt(1)!!.view)
        // The second tab was tapped, so the pager moved to index 1.
        assertEquals(1, fragment.getViewPagerPosition())

        app.withApiDown {
            // The refresh fails, so the issues tab swaps its list for the error view with the
            // network error text.
            fragment.fetchItems() // pull to refresh
            waitFor { tab(LibraryTab.ISSUES).shows(R.id.library_tab_error) }
            assertEquals(app.getString(R.string.network_error), tab(LibraryTab.ISSUES).text(R.id.library_tab_error_message))
        }
    }

    @Test
    fun sortingReordersAndGroupingByPublicationDisablesEditing() {
        // Opens the sort dialog through the options menu, as a user would.
        fragment.onOptionsItemSelected(menuItem(R.id.filter_action))
        waitFor { sortDialog() != null }
        // the screen is recreated (rotated) with the dialog open: the restored dialog still applies the choice
        activity = controller.recreate().get()
        fragment = activity.currentFragment() as LibraryFragment
        waitFor { rows(LibraryTab.ISSUES) == 3 }
        (sortDialog()!!.dialog as AlertDialog).listView.performItemClick(null, 1, 1) // newest issues
        waitFor { presenter.sortingSelected == SortType.Newest }
        assertEquals(listOf(1301, 1002, 1001), presenter.dataSet.ids())

        // Grouping by publication turns off the edit action. The chosen sort is also saved through
        // the issues interactor.
        fragment.onSortSelected(SortType.ByPublication)
        shadowOf(activity.mainLooper).idle()
        assertFalse(menuItem(R.id.edit_action).isEnabled)
        assertEquals(listOf(1002, 1001, 1301), presenter.dataSet.ids()) // Clean Eating, then Clean Running
        // the order is kept for the next visit
        assertEquals(SortType.ByPublication, component.issuesInteractor.getSortTypeFilter())

        // a publication's header opens its own library above; a failed sync's Retry keeps to that publication
        val library = fragment
        // Five rows for three issues: the grouped list adds one header row for each of the two
        // publications.
        waitFor { rows(LibraryTab.ISSUES) == 5 }
        // Row 0 is the first publication's header; clicking it pushes a new library fragment for
        // that publication.
        rowViews(LibraryTab.ISSUES).first().performClick()
        waitFor { activity.currentFragment() !== library }
        fragment = activity.currentFragment() as LibraryFragment
        // Only that publication's two issues (1002 and 1001) are listed, without a header row.
        waitFor { rows(LibraryTab.ISSUES) == 2 }
        failSyncAndRetry()
        waitFor { rows(LibraryTab.ISSUES) == 2 }
        assertEquals(listOf(1002, 1001), presenter.dataSet.ids())
        // Archiving 1002 here must also remove it from the whole library seen after going back.
        fragment.onArchiveEntitlementViewClicked(issue(1002), true)
        waitFor { presenter.dataSet.ids() == listOf(1001) }

        // back: the whole library again, as it now is
        activity.onBackPressed()
        waitFor { activity.currentFragment() === library }
        fragment = library
        // Four rows: 1001 and 1301, each under its publication header.
        waitFor { presenter.dataSet.ids() == listOf(1001, 1301) && rows(LibraryTab.ISSUES) == 4 }

        // another publication, rotated: its issues under its name
        rowViews(LibraryTab.ISSUES)[2].performClick()
        waitFor { activity.currentFragment() !== library }
        activity = controller.recreate().get()
        fragment = activity.currentFragment() as LibraryFragment
        // One row: the second publication has only issue 1301.
        waitFor { rows(LibraryTab.ISSUES) == 1 }
        assertEquals("Clean Running", activity.supportActionBar?.title)
        // left while its sync fails: the failure no longer reaches it; the library's own sync shows no error; the title is the app's again
        val publication = fragment
        // The forced refresh fails on a background thread during the sleep, while the publication
        // screen is still showing.
        app.withApiDown {
            presenter.loadMyLibrary(forceRefresh = true)
            shadowOf(activity.mainLooper).idle()
            Thread.sleep(500) // the sync fails meanwhile
        }
        activity.onBackPressed()
        waitFor { activity.currentFragment() !== publication }
        fragment = activity.currentFragment() as LibraryFragment
        // Gives the library's own sync time to run, so an error leaking from the earlier failure
        // would already show as a snackbar.
        Thread.sleep(500) // the library's own sync runs
        waitFor { rows(LibraryTab.ISSUES) == 4 }
        assertNull(snackbar())
        assertEquals(app.getString(R.string.application_name), activity.supportActionBar?.title)

        // a section chosen in the bottom navigation is shown alone; back from it leaves the app
        rowViews(LibraryTab.ISSUES)[2].performClick()
        waitFor { activity.supportFragmentManager.backStackEntryCount == 1 }
        val navigation = activity.findViewById<BottomNavigationView>(R.id.home_navigation)
        // Switching to search and back to the library must leave a single fragment in the
        // container, and back from it finishes the activity instead of returning to the
        // publication.
        navigation.selectedItemId = R.id.navigation_search
        navigation.selectedItemId = R.id.navigation_library
        waitFor { activity.currentFragment() is LibraryFragment }
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.id == R.id.home_container })
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchFiltersTheTabsAndClosingRestoresThem() {
        fragment.onOptionsItemSelected(menuItem(R.id.search_action))
        val searchView = menuItem(R.id.search_action).actionView as SearchView
        // Submitting the query filters at once, so the data set is checked without waiting: only
        // 1002 matches "summer".
        searchView.setQuery("summer", true)
        assertEquals(listOf(1002), presenter.dataSet.ids())
        // A query without matches shows the empty state with the not-found title, not the
        // no-issues title.
        searchView.setQuery("nothing like it", false)
        waitFor { tab(LibraryTab.ISSUES).text(R.id.library_tab_empty_title) == app.getString(R.string.no_entitlements_found_title) }

        // The close button clears the query and restores all three active issues in their previous
        // order.
        searchView.findViewById<View>(androidx.appcompat.R.id.search_close_btn).performClick()
        assertEquals(listOf(1001, 1301, 1002), presenter.dataSet.ids())

        // closed by the action bar (its arrow, or back): the other actions come back too
        shadowOf(activity.mainLooper).idle()
        menuItem(R.id.search_action).expandActionView()
        (menuItem(R.id.search_action).actionView as SearchView).setQuery("summer", true)
        // While the search is expanded, the sort action is hidden; collapsing it must bring back
        // both sort and edit.
        assertFalse(menuItem(R.id.filter_action).isVisible)
        menuItem(R.id.search_action).collapseActionView()
        waitFor { menuItem(R.id.filter_action).isVisible && menuItem(R.id.edit_action).isVisible }
        assertEquals(listOf(1001, 1301, 1002), presenter.dataSet.ids())
    }

    @Test
    fun anExpiredIssuesDeletionIsReportedOnce() {
        // the reader SDK posts it sticky when it deletes expired issues
        EventBus.getDefault().postSticky(ExpiredIssuesDeletedEvent(1, "Spring 2026", "Clean Eating"))
        // The message takes the publication name first and the issue name second, the reverse of
        // the event's argument order.
        waitFor { snackbar() == app.getString(R.string.library_expired_issue_deleted, "Clean Eating", "Spring 2026") }
        fragment.clearSnackBar()
        waitFor { snackbar() == null }
        // EventBus hands a sticky event to every later subscriber that registers while the event
        // is still stored, so no snackbar after resume shows the event was reported only once.
        controller.pause().resume()
        shadowOf(activity.mainLooper).idle()
        assertNull(snackbar())
    }

    @Test
    fun editModeSelectsAndActsOnTheSelection() {
        fragment.onOptionsItemSelected(menuItem(R.id.edit_action))
        fragment.onClickItem(issue(1002))
        fragment.onClickItem(issue(1001))
        // Two clicks in edit mode select two issues; the title counts them.
        assertEquals("2 selected", presenter.getBulkModeTitle())
        fragment.onBulkArchivedClicked()
        // Two archived issues join 1101, for three in the archived set.
        waitFor { presenter.archivedDataSet.size == 3 }
        assertEquals(app.getString(R.string.my_library_bulk_items_archived, 2), snackbar())
        // Checks the database as well as the presenter: the two issues archived here, and no
        // others besides 1101, have state 1.
        assertEquals(2, runBlocking { component.newsstandsDatabaseRepository.getActiveLibraryIssues() }.count { it.state == 1 && it.issueId != 1101 })

        // select all, then delete: issues with bookmarks ask what to do with them
        component.calnovoSdk.addBookmark(1301, 103, 8, "Race-day breakfast")
        fragment.onOptionsItemSelected(menuItem(R.id.edit_action))
        fragment.onSelectAllChanged(true)
        // Select all covers only active issues, and only 1301 is still active.
        assertEquals("1 selected", presenter.getBulkModeTitle())
        fragment.onBulkDeleteClicked()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The negative button of the bookmark question deletes the bookmarks, and the wait below
        // confirms the SDK has none left.
        assertEquals(app.getString(R.string.delete_bookmarks), latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).text)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        waitFor { component.calnovoSdk.getBookmarks().isEmpty() }
    }

    @Test
    fun singleItemsArchiveDownloadAndDelete() {
        fragment.onArchiveEntitlementViewClicked(issue(1002), true)
        // The archive snackbar joins the publication and issue names with " - ".
        waitFor { snackbar() == "Clean Eating - Summer 2026 archived" }

        fragment.onDownloadEntitlementViewClicked(issue(1001))
        // The row status includes the downloaded size once the download completes.
        waitFor { status(LibraryTab.ISSUES, "Clean Eating - Spring 2026") == "Downloaded (5 MB)" }
        waitFor { snackbar() == "Clean Eating, Spring 2026 is ready to read." }
        // a progress tick that comes late leaves it downloaded
        component.calnovoSdk.listeners.forEach { it.onProgress(1001, 92f) }
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        assertEquals("Downloaded (5 MB)", status(LibraryTab.ISSUES, "Clean Eating - Spring 2026"))
        assertEquals(listOf(1001), presenter.downloadedDataSet.ids())

        // archived, it stays under Downloaded, where it is unarchived
        fragment.onArchiveEntitlementViewClicked(issue(1001), true)
        waitFor { issue(1001).isArchived }
        fragment.requireView().findViewById<ViewPager>(R.id.library_view_pager).currentItem = 1
        fragment.onOptionsItemSelected(menuItem(R.id.edit_action))
        fragment.onClickItem(issue(1001))
        fragment.onBulkUnArchivedClicked()
        waitFor { !issue(1001).isArchived }

        // plain deletion asks once and removes the download
        fragment.onDeleteEntitlementViewClicked(issue(1001))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { presenter.downloadedDataSet.isEmpty() }
        assertTrue(component.calnovoSdk.getIssuesInformation().isEmpty()) // with its bookmarks and reading data

        // a borrowed issue is given back after its own question
        fragment.onRemoveEntitlementViewClicked(issue(1301))
        assertEquals(app.getString(R.string.library_remove_checkout_title), shadowOf(latestDialog() as Dialog).title)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { shadowOf(latestDialog() as Dialog).hasBeenDismissed() }
    }

    @Test
    fun aCancelledDownloadIsNotDownloaded() {
        // The listener acts only on the first progress tick. It cancels on the UI thread, then
        // blocks the calling thread for 300 ms so the cancellation is handled before the download
        // goes on.
        component.calnovoSdk.listeners.add(object : CalnovoSdk.DownloadListener {
            var asked = false
            override fun onProgress(issueId: Int, percent: Float) {
                if (asked) return
                asked = true
                activity.runOnUiThread { fragment.onCancelDownloadingIssue(issue(issueId)) }
                Thread.sleep(300) // the cancellation reaches the SDK meanwhile
            }
            override fun onIssueStarted(issueId: Int, publicationId: Int) = Unit
            override fun onIssueStopped(issueId: Int, publicationId: Int) = Unit
            override fun onIssueCompleted(issueId: Int) = Unit
            override fun onError(publicationId: Int, issueId: Int, error: Throwable) = Unit
        })
        fragment.onDownloadEntitlementViewClicked(issue(1001))
        // Waits for both the status reset and the SDK's partial record, so the test does not pass
        // before the download has started.
        waitFor { issue(1001).downloadStatus == DownloadStatus.NotDownloaded && component.calnovoSdk.getIssuesInformation().isNotEmpty() }
        shadowOf(activity.mainLooper).idle()
        assertEquals(DownloadStatus.NotDownloaded, issue(1001).downloadStatus)
        // The SDK keeps the cancelled issue's record, but marks it as not fully downloaded.
        assertFalse(component.calnovoSdk.getIssuesInformation().single().isFullDownloaded)
    }

    @Test
    fun downloadFailuresAreReported() {
        // a borrowed issue cannot be checked offline
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        fragment.onDownloadEntitlementViewClicked(issue(1301))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(DownloadStatus.Failed, issue(1301).downloadStatus)
        // Clears the recorded dialogs so that later lookups of the latest dialog do not find this
        // one.
        ShadowDialog.reset()

        // mobile data refused by the user's preference: one dialog for the whole batch
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED))
        // On a mobile connection with cellular downloads refused, both selected issues are
        // blocked. Only one forbidden-download dialog is shown for the batch, as counted below.
        component.preferencesInteractor.saveDownloadUsingCellular(false)
        fragment.onOptionsItemSelected(menuItem(R.id.edit_action))
        fragment.onClickItem(issue(1001))
        fragment.onClickItem(issue(1002))
        fragment.onBulkDownloadClicked()
        waitFor { presenter.dataSet.all { (it as IssueItem).downloadStatus != DownloadStatus.Queued } && issue(1002).downloadStatus == DownloadStatus.ForbiddenByPreferences }
        waitFor { fragment.childFragmentManager.findFragmentByTag(ForbiddenDownloadDialog.TAG) != null }
        assertEquals(1, fragment.childFragmentManager.fragments.count { it is ForbiddenDownloadDialog })

        // cancelled in the dialog, an issue no longer waits; on Wi-Fi those still waiting download
        val forbidden = fragment.childFragmentManager.findFragmentByTag(ForbiddenDownloadDialog.TAG) as ForbiddenDownloadDialog
        (forbidden.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { presenter.dataSet.all { (it as IssueItem).downloadStatus != DownloadStatus.ForbiddenByPreferences } }
        fragment.onDownloadEntitlementViewClicked(issue(1002))
        waitFor { issue(1002).downloadStatus == DownloadStatus.ForbiddenByPreferences }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
        // Switching to Wi-Fi alone is not enough: the registered network callbacks must report a
        // network before 1002, still waiting, starts downloading. 1001 was cancelled, so it stays
        // NotDownloaded.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { issue(1002).downloadStatus == DownloadStatus.Completed }
        assertEquals(DownloadStatus.NotDownloaded, issue(1001).downloadStatus)

        // any other failure: told by its kind, reported as stopped, and the item is back to not downloaded after 3 s
        app.withApiDown {
            fragment.onDownloadEntitlementViewClicked(issue(1001))
            waitFor { snackbar() == app.getString(R.string.network_error) }
        }
        // The stopped download is tracked under the AnalyticsTracker log tag with the issue id.
        waitFor { ShadowLog.getLogsForTag("AnalyticsTracker").any { it.msg.startsWith("download_stopped {issue_id=1001") } }
        // Moves the main looper's clock forward 3 seconds so the delayed status reset runs without
        // a real wait.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        waitFor { issue(1001).downloadStatus == DownloadStatus.NotDownloaded }

        // an error answer from the server is told as unexpected
        app.withApiDown {
            val url = URI(app.getString(R.string.api_base_url))
            // A local HTTP server on the API's host and port answers every path with 400 and no
            // body (length -1); stopping it in finally frees the port even if the wait fails.
            val refusing = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
                createContext("/") { it.sendResponseHeaders(400, -1); it.close() }
                start()
            }
            try {
                fragment.onDownloadEntitlementViewClicked(issue(1001))
                waitFor { snackbar() == app.getString(R.string.unexpected_error) }
            } finally {
                refusing.stop(0)
            }
        }
    }

    @Test
    fun syncErrorsOfferRetryAndRemovedIssuesAreNotified() {
        val notificationManager = activity.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(notificationManager)
        // hidden (1003) and revoked (1401) on the server: told once they leave the device's library, and then no more
        assertTrue(notifications.allNotifications.isEmpty())
        // Stores two issues locally that the forced sync below does not return, so both leave the
        // device's library and each one gets a notification.
        runBlocking {
            component.newsstandsDatabaseRepository.saveLibraryIssues(listOf(
                LibraryIssueTable(1003, 101, "Autumn 2026", "Clean Eating", 0, false, "2026-09-02T08:00:00Z", "2026-09-01"),
                LibraryIssueTable(1401, 104, "Seeds", "Kitchen Garden", 0, false, "2026-02-03T08:00:00Z", "2026-02-01")))
        }
        presenter.loadMyLibrary(forceRefresh = true)
        waitFor { notifications.allNotifications.size == 2 }
        // The two texts differ, depending on how each issue left the library.
        assertEquals(setOf("Autumn 2026 is no longer in your library.", "Your access to Seeds has ended."),
            notifications.allNotifications.map { it.extras.getCharSequence("android.text").toString() }.toSet())
        notificationManager.cancelAll()

        // After the notifications are cleared, a failed sync and its Retry post none again,
        // because the two issues are already gone.
        failSyncAndRetry()
        waitFor { snackbar() == null && rows(LibraryTab.ISSUES) == 3 }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun openingAnIssueAsksTheReader() {
        val requests = component.calnovoSdk.openRequests
        // get() blocks until the SDK download finishes; fetchItems then refreshes the list so the
        // item shows as completed.
        component.calnovoSdk.downloadIssue(1001, 101).get()
        fragment.fetchItems()
        waitFor { issue(1001).downloadStatus == DownloadStatus.Completed }
        fragment.onClickItem(issue(1001))
        waitFor { requests.contains("issue 1001") }
        // A page number or an article id each give their own request; with neither, only the plain
        // issue request is made, as checked after the clear.
        fragment.openReader(101, 1001, 12, null)
        fragment.openReader(101, 1001, null, 2)
        waitFor { requests.containsAll(listOf("page 12 of issue 1001", "article 2 of issue 1001")) }
        requests.clear()
        fragment.openReader(101, 1001, null, null)
        waitFor { requests == listOf("issue 1001") }
    }
}
