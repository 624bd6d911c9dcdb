/*
 * Runs the home screen: a toolbar, one section fragment in R.id.home_container and a bottom
 * navigation that swaps sections or opens the profile. Connectivity callbacks are posted to the
 * main thread and forwarded to the current section only when it implements HomeServiceListener. A
 * publication's library is pushed onto the back stack with its name as the title, while a section
 * chosen in the bottom navigation clears the stack. The title is saved across recreation and goes
 * back to the app's name when the stack empties. The network callback is registered in onCreate
 * and removed in onDestroy.
 */
package com.calnovo.baseapplication.common.presentation.home.view.activity

import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import app.core.base.common.presentation.listener.SearchListener
import app.navigation.ActivityAppNavigator
import app.profile.view.ProfileActivity
import app.search.ui.SearchFragment
import app.search.ui.newInstanceOfSearchFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.calnovo.baseapplication.common.presentation.home.service.HomeServiceListener
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryFragment
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTab
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryTabItem
import com.calnovo.common.presentation.view.CalnovoToolbar
import com.clean.eating.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The app's start: the toolbar, the current section and the bottom navigation. The section hears
 * when the connection comes and goes.
 */
class HomeActivity : AppCompatActivity(), SearchListener {
    /**
     * The lookup is lazy because a property initializer runs before the activity has a context;
     * the first use is in onCreate.
     */
    private val connectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each callback only posts to the main handler, so the fragment lookup and the section's
     * reaction happen on the main thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post { (currentFragment() as? HomeServiceListener)?.onConnectionAvailable() }
        }

        override fun onLost(network: Network) {
            mainHandler.post { (currentFragment() as? HomeServiceListener)?.onConnectionLost() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val toolbar = findViewById<CalnovoToolbar>(R.id.toolbar)
        toolbar.setupActionBar(this)
        // a publication's library keeps its name through a rotation
        toolbar.setToolbarTitle(savedInstanceState?.getString(TITLE) ?: getString(R.string.application_name))
        // Returning false for the profile keeps the current item highlighted, because the profile
        // opens another activity instead of a section.
        findViewById<BottomNavigationView>(R.id.home_navigation).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_library -> showLibrary()
                R.id.navigation_search -> show(newInstanceOfSearchFragment())
                // the section hears the profile's result (the session changed)
                R.id.navigation_profile -> currentFragment()?.startActivityForResult(ProfileActivity.intent(this), ActivityAppNavigator.PROFILE_REQUEST)
            }
            item.itemId != R.id.navigation_profile
        }
        // After recreation the fragment manager restores the section, so the library is added only
        // on first creation.
        if (savedInstanceState == null) showLibrary()
        // back from a publication's library, the title is the app's name again
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) supportActionBar?.title = getString(R.string.application_name)
        }
        // Paired with the unregister in onDestroy, so each activity instance holds one
        // registration.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this back; a null title falls back to the app's name there.
        outState.putString(TITLE, supportActionBar?.title?.toString())
    }

    override fun onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    /**
     * Returns null before the first section is committed; commit() is asynchronous, so right after
     * show() this can still return the old section.
     */
    fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.home_container)

    /**
     * The view is looked up on every access rather than cached.
     */
    private val searchView get() = findViewById<SearchView>(R.id.top_searchview)

    /** The toolbar becomes the search field; a query goes to the search screen. */
    override fun onSearchFragmentLoaded() {
        // The empty title lets the search field take the toolbar; show() hides the field again and
        // restores the title for any other section.
        supportActionBar?.title = ""
        listOf(searchView, findViewById<View>(R.id.toolbar_action_back)).forEach { it.visibility = View.VISIBLE }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                (currentFragment() as? SearchFragment)?.performSearch(query)
                // Returning true marks the submit as handled by this listener, so the SearchView
                // does not run its default search.
                return true
            }

            // Returning false leaves text changes to the SearchView; a query runs only when it is
            // submitted.
            override fun onQueryTextChange(newText: String) = false
        })
    }

    private fun show(fragment: Fragment, addToBackStack: Boolean = false) {
        if (fragment !is SearchFragment) {
            listOf(searchView, findViewById<View>(R.id.toolbar_action_back)).forEach { it.visibility = View.GONE }
            supportActionBar?.title = getString(R.string.application_name)
        }
        // a section chosen in the bottom navigation is shown alone, not above a publication's library
        if (!addToBackStack) supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Only pushed screens go on the back stack, so Back from a publication's library returns
        // to the full library.
        supportFragmentManager.beginTransaction().replace(R.id.home_container, fragment).apply {
            if (addToBackStack) addToBackStack(null)
        }.commit()
    }

    /**
     * Every library gets all LibraryTab values as tabs; the block adds extras such as the
     * publication id.
     */
    private fun libraryFragment(arguments: Bundle.() -> Unit) = LibraryFragment().apply {
        this.arguments = Bundle().apply {
            putParcelableArrayList("EXTRA_LIBRARY_TABS", ArrayList(LibraryTab.values().map { LibraryTabItem(it) }))
            arguments()
        }
    }

    fun showLibrary() = show(libraryFragment {})

    /** One publication's issues, above the library. */
    fun showPublicationLibrary(publicationId: Int, publicationName: String) {
        // show() sets the title to the app's name first, so the publication name set after it is
        // the one shown.
        show(libraryFragment { putInt("EXTRA_PUBLICATION_ID", publicationId) }, addToBackStack = true)
        supportActionBar?.title = publicationName
    }

    /** The catalogue, where issues are found. */
    fun showStore() {
        // Setting selectedItemId fires the selection listener set in onCreate, so this opens the
        // search section as a tap would.
        findViewById<BottomNavigationView>(R.id.home_navigation).selectedItemId = R.id.navigation_search
    }

    private companion object {
        /**
         * The bundle key under which the toolbar title is saved and restored.
         */
        const val TITLE = "title"
    }
}
