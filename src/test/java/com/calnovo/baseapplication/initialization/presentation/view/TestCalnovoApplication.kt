package com.calnovo.baseapplication.initialization.presentation.view

import android.content.ComponentName
import android.os.Looper
import com.calnovo.baseapplication.common.presentation.library.service.LibrarySyncService
import org.robolectric.Robolectric
import com.clean.eating.R
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import newsstands.server.NewsstandsApiServer
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric uses this in place of the manifest's CalnovoApplication (Test + its name). FirebaseApp
 * is static and would outlive the previous test's Application, so it is cleared first; the API
 * replacement serves the app's base-URL setting, with fresh data for every test.
 */
class TestCalnovoApplication : CalnovoApplication() {
    override fun onCreate() {
        // a crash on the main thread (where the screens' work lands) fails the test: on a device it closes the app
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        FirebaseApp.clearInstancesForTest()
        if (apiServer == null) apiServer = NewsstandsApiServer().start(getString(R.string.api_base_url))
        apiServer!!.reset()
        super.onCreate()
        // Robolectric binds no service by itself: the library's sync service is the one bound
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, LibrarySyncService::class.java),
            Robolectric.setupService(LibrarySyncService::class.java).onBind(null))
    }

    /** Runs the main looper until Remote Config holds the in-app defaults. */
    fun awaitRemoteConfigDefaults() = waitFor {
        FirebaseRemoteConfig.getInstance().getValue("play_store_review_wait_days").source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT
    }

    /** Runs the block with the API replacement stopped (connections are refused), then serves again. */
    fun withApiDown(block: () -> Unit) {
        apiServer!!.stop()
        try {
            block()
        } finally {
            apiServer!!.start(getString(R.string.api_base_url))
        }
    }

    companion object {
        var apiServer: NewsstandsApiServer? = null

        /** Runs the main looper (where the screens' work lands) until the condition holds, 10 s at most. */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
                Thread.sleep(5)
            }
        }
    }
}
