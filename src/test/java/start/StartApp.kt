/*
 * Builds HomeActivity under Robolectric and prints the library it shows once loading settles. The
 * test runs the main looper until the library fragment holds four tab fragments and the sync
 * indicator is no longer visible. It then lays out each tab's list by hand so its rows exist, and
 * prints each row's title and the tab's empty-state title when that is showing.
 */
package start

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnovo.baseapplication.common.presentation.home.view.activity.HomeActivity
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryFragment
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTabFragment
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication.Companion.waitFor
import com.clean.eating.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): Robolectric is the Android host. TestCalnovoApplication starts the API
 * replacement on loopback; this launches HomeActivity and prints what its library shows.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val library = activity.currentFragment() as LibraryFragment
        // This is a lambda so the child fragments are read again on each check, because they are
        // added while the looper runs.
        val tabs = { library.childFragmentManager.fragments.filterIsInstance<LibraryTabFragment>() }
        waitFor { tabs().size == 4 && activity.findViewById<View>(R.id.library_sync_view).visibility != View.VISIBLE }
        println("== ${activity.supportActionBar?.title}")
        val titles = activity.resources.getStringArray(R.array.my_library_tabs)
        // Sorting compares the enum ids by ordinal, so tabs print in declaration order, whatever
        // order the fragment manager holds them in.
        for (tab in tabs().sortedBy { it.libraryTabId }) {
            val view = tab.requireView()
            val list = view.findViewById<RecyclerView>(R.id.library_tab_list)
            // Rows are only created when the RecyclerView is laid out. The width is exactly 1080,
            // and the 0 height spec leaves the height unbounded for measuring.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
            list.layout(0, 0, 1080, 4000)
            // The enum's ordinal indexes my_library_tabs, so the array must follow the enum's
            // order.
            println("-- ${titles[tab.libraryTabId!!.ordinal]}")
            (0 until list.childCount).map { list.getChildAt(it) }.forEach { row ->
                println("   " + ((row as? TextView)?.text ?: row.findViewById<TextView>(R.id.library_item_title).text))
            }
            if (view.findViewById<View>(R.id.library_tab_empty).visibility == View.VISIBLE) {
                println("   " + view.findViewById<TextView>(R.id.library_tab_empty_title).text)
            }
        }
    }
}
