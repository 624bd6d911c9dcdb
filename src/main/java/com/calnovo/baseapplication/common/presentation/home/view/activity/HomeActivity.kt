package com.calnovo.baseapplication.common.presentation.home.view.activity

import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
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
class HomeActivity : AppCompatActivity() {
    private val connectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }
    private val mainHandler = Handler(Looper.getMainLooper())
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
        toolbar.setToolbarTitle(getString(R.string.application_name))
        findViewById<BottomNavigationView>(R.id.home_navigation).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_library -> showLibrary()
            }
            true
        }
        if (savedInstanceState == null) showLibrary()
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.home_container)

    private fun show(fragment: Fragment, addToBackStack: Boolean = false) {
        supportFragmentManager.beginTransaction().replace(R.id.home_container, fragment).apply {
            if (addToBackStack) addToBackStack(null)
        }.commit()
    }

    private fun libraryFragment(arguments: Bundle.() -> Unit) = LibraryFragment().apply {
        this.arguments = Bundle().apply {
            putParcelableArrayList("EXTRA_LIBRARY_TABS", ArrayList(LibraryTab.values().map { LibraryTabItem(it) }))
            arguments()
        }
    }

    fun showLibrary() = show(libraryFragment {})

    /** One publication's issues, above the library. */
    fun showPublicationLibrary(publicationId: Int, publicationName: String) {
        show(libraryFragment { putInt("EXTRA_PUBLICATION_ID", publicationId) }, addToBackStack = true)
        supportActionBar?.title = publicationName
    }

    /** The catalogue, where issues are found. */
    fun showStore() {
        findViewById<BottomNavigationView>(R.id.home_navigation).selectedItemId = R.id.navigation_search
    }
}
