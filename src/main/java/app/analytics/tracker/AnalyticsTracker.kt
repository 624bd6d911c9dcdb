package app.analytics.tracker

import android.util.Log

/**
 * Writes analytics events to the log, parameters sorted by name.
 */
object AnalyticsTracker {
    private const val TAG = "AnalyticsTracker"

    fun logEvent(eventName: String, params: Map<String, String>) {
        Log.i(TAG, "$eventName ${params.toSortedMap()}")
    }

    fun trackScreen(screen: String, state: String) {
        Log.i(TAG, "screen $screen/$state")
    }
}
