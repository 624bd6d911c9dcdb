/*
 * Exercises the search tab of HomeActivity. SearchFragment hosts a child list fragment in
 * search_fragment_container, which is either the categories list or the results list. Before each
 * test, openSearch selects the tab and waits until categories are shown. The getters re-read the
 * activity and fragments on every access, so they stay valid across recreate. rows() lays the
 * shown list out and reads each child as a TextView.
 */
package app.search.ui

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.core.base.common.presentation.search.view.ui.SearchListFragment
import app.core.base.common.presentation.search.view.ui.categories.CategoriesFragment
import app.core.base.common.presentation.search.view.ui.results.SearchResultsFragment
import com.calnovo.baseapplication.common.presentation.home.view.activity.HomeActivity
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication.Companion.waitFor
import com.clean.eating.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private lateinit var controller: ActivityController<HomeActivity>
    /**
     * These are getters rather than stored values, because controller.recreate replaces the
     * activity and every fragment in it.
     */
    private val activity get() = controller.get()
    private val search get() = activity.currentFragment() as SearchFragment
    /**
     * as? gives null while no list fragment is attached, and rows() treats that as an empty list.
     */
    private val shown get() = search.childFragmentManager.findFragmentById(R.id.search_fragment_container) as? SearchListFragment
    private val searchView get() = activity.findViewById<SearchView>(R.id.top_searchview)

    @Before
    fun openSearch() {
        Locale.setDefault(Locale.US)
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        activity.findViewById<BottomNavigationView>(R.id.home_navigation).selectedItemId = R.id.navigation_search
        waitFor { shown is CategoriesFragment }
    }

    /** The rows the shown list displays. */
    private fun rows(): List<String> {
        // The list is measured 1080 pixels wide with an unspecified height and laid out 2000 tall,
        // so its rows exist as child views before they are read.
        val list = shown?.view?.findViewById<RecyclerView>(R.id.search_list) ?: return emptyList()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 1080, 2000)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun categoriesFirstThenResultsForQueriesOfTwoCharacters() {
        waitFor { rows() == listOf("Fitness", "Gardening", "Recipes") }
        assertEquals(View.VISIBLE, searchView.visibility)

        // A one-character query keeps the categories list; queries of two characters or more, such
        // as kitchen and clean, are expected to show results.
        searchView.setQuery("c", true)
        assertTrue(shown is CategoriesFragment)
        searchView.setQuery("kitchen", true)
        searchView.setQuery("clean", true) // at once, while the first page of "kitchen" loads: the rows are this query's
        waitFor { shown is SearchResultsFragment && rows() == listOf("Clean Eating", "Clean Running") }

        // The toolbar back action returns to categories and is expected to clear the query text.
        activity.findViewById<View>(R.id.toolbar_action_back).performClick()
        waitFor { shown is CategoriesFragment }
        assertEquals("", searchView.query.toString())
    }

    @Test
    fun recreatingRestoresWhatWasShown() {
        searchView.setQuery("kitchen", true)
        waitFor { rows() == listOf("Kitchen Garden", "Green Kitchen") }
        // Recreating is expected to bring back the results fragment with the same rows. After
        // going back and recreating again, the categories list with its three rows is expected
        // instead.
        controller.recreate()
        waitFor { shown is SearchResultsFragment && rows() == listOf("Kitchen Garden", "Green Kitchen") }

        activity.findViewById<View>(R.id.toolbar_action_back).performClick()
        controller.recreate()
        waitFor { shown is CategoriesFragment && rows().size == 3 }
    }

    @Test
    fun connectionChangesReachTheShownList() {
        waitFor { rows().size == 3 }
        val message = { shown!!.requireView().findViewById<TextView>(R.id.search_list_message) }
        // The shadow ConnectivityManager exposes the registered network callbacks. Calling onLost
        // and then onAvailable on each one simulates the connection dropping and returning. The
        // shown list's message must show the network error and then hide.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitFor { message().visibility == View.VISIBLE && message().text == app.getString(R.string.network_error) }
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { message().visibility == View.GONE }
    }

    @Test
    fun theEmptyViewShowsInAViewMadeAnew() {
        search.showEmptyView()
        // the fragment is kept while its view is made anew (detached and attached again, as a back stack does)
        val kept = search
        // commitNow runs each transaction at once, so the detach destroys the fragment's view and
        // the attach builds a new one before showEmptyView is called again. The assertion checks
        // that the second call acts on the new view.
        activity.supportFragmentManager.beginTransaction().detach(kept).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(kept).commitNow()
        kept.showEmptyView()
        assertTrue(kept.requireView().findViewById<View>(R.id.empty_state_view_title_tv).isShown)
    }
}
