/*
 * Logs the library's download start and stop events through AnalyticsRepository, both carrying the
 * same two parameters built by params.
 */
package app.analytics.tracker

import android.util.SparseArray
import app.analytics.repository.AnalyticsRepository
import com.clean.eating.R

/**
 * The library's download events.
 */
class LibraryTracker(private val analyticsRepository: AnalyticsRepository) {
    /**
     * Keys are parameter-name string resources that AnalyticsRepositoryImpl resolves to names; ids
     * go as decimal strings, so 42 is sent as "42".
     */
    private fun params(publicationId: Int, issueId: Int) = SparseArray<String>().apply {
        put(R.string.an_param_publication_id, publicationId.toString())
        put(R.string.an_param_issue_id, issueId.toString())
    }

    fun trackActionDownloadStarted(publicationId: Int, issueId: Int) =
        analyticsRepository.trackEvent(R.string.an_action_download_started, params(publicationId, issueId))

    fun trackActionDownloadStopped(publicationId: Int, issueId: Int) =
        analyticsRepository.trackEvent(R.string.an_action_download_stopped, params(publicationId, issueId))
}
