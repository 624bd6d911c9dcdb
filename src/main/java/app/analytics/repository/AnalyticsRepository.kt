package app.analytics.repository

import android.util.SparseArray

/**
 * Analytics keyed by string resource ids: events, parameters and values are resources.
 */
interface AnalyticsRepository {
    fun trackClick(resId: Int, params: SparseArray<String>? = null)
    fun trackEvent(resId: Int, params: SparseArray<String>)
    fun getAnalyticsValue(resId: Int): String
    fun trackScreen(screenResId: Int, otherResId: Int)
}
