/*
 * Turns resource-id analytics calls into named events: every event, parameter key and screen id is
 * resolved through ResourcesRepository.getString, and the names go to AnalyticsTracker, which logs
 * them.
 */
package app.analytics.repository

import android.util.SparseArray
import app.analytics.tracker.AnalyticsTracker
import app.domain.repository.resources.ResourcesRepository

/**
 * Resolves the resource ids to their names and logs the event through AnalyticsTracker.
 */
class AnalyticsRepositoryImpl(private val resourcesRepository: ResourcesRepository) : AnalyticsRepository {

    /**
     * A null params becomes an empty SparseArray, so the click is logged as an event with no
     * parameters.
     */
    override fun trackClick(resId: Int, params: SparseArray<String>?) = trackEvent(resId, params ?: SparseArray())

    override fun trackEvent(resId: Int, params: SparseArray<String>) {
        // Keys are string resource ids; two keys resolving to the same name keep only the later
        // value.
        val named = (0 until params.size()).associate { resourcesRepository.getString(params.keyAt(it)) to params.valueAt(it) }
        AnalyticsTracker.logEvent(resourcesRepository.getString(resId), named)
    }

    override fun getAnalyticsValue(resId: Int) = resourcesRepository.getString(resId)

    override fun trackScreen(screenResId: Int, otherResId: Int) =
        AnalyticsTracker.trackScreen(resourcesRepository.getString(screenResId), resourcesRepository.getString(otherResId))
}
