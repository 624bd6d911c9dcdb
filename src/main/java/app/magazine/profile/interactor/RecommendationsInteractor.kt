/*
 * Builds recommendations from the current newsstand's catalogue: the publication's own category,
 * minus that publication. Each call reads the current newsstand from the local store, fetches the
 * publication from the API to learn its category, then searches that category. The tracking
 * methods go through one helper that sends a named event to AnalyticsTracker with only its
 * non-null parameters, as strings.
 */
package app.magazine.profile.interactor

import app.analytics.tracker.AnalyticsTracker
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.lib.config.domain.repository.ConfigurationRepository
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import app.ui.model.RecommendationItem

interface RecommendationsInteractor {
    suspend fun getAreRecommendationsEnabled(): Boolean
    suspend fun getRecommendations(publicationId: Int, count: Int, page: Int, scenarioId: String): List<RecommendationItem>
    suspend fun trackBuyInitEvent(publicationId: Int, issueId: Int?, productType: Int)
    suspend fun trackViewEvent(publicationId: Int)
    suspend fun trackShowRecommendActionEvent(scenarioId: String, publicationIds: List<Int>)
    suspend fun trackReadEvent(publicationId: Int, issueId: Int)
    suspend fun trackRecClickEvent(scenarioId: String, publicationId: Int, recId: Int?)
}

/**
 * Recommends the other publications of a publication's category in the current newsstand, from the
 * API; the recommendation events go to the analytics log.
 */
class CategoryRecommendationsInteractor(
    private val configurationRepository: ConfigurationRepository,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository,
    private val newsstandsApiRepository: NewsstandsApiRepository
) : RecommendationsInteractor {

    override suspend fun getAreRecommendationsEnabled() = configurationRepository.showsRecommendations

    override suspend fun getRecommendations(publicationId: Int, count: Int, page: Int, scenarioId: String): List<RecommendationItem> {
        val cydenex = newsstandsDatabaseRepository.getCurrentCydenex()
        val publication = newsstandsApiRepository.getPublication(cydenex.id, publicationId, 1, cydenex.countryCode, "", "", "")
        // Asks for one result more than count because the source publication can appear in its own
        // category. With count 4, five are requested; if the source is among them it is dropped
        // and four remain, and otherwise take(4) drops the fifth.
        return newsstandsApiRepository.searchPublications(cydenex.id, page, count + 1, "", "", "", publication.categoryId)
            .filter { it.id != publicationId }.take(count).map { RecommendationItem(it.id, it.name) }
    }

    /**
     * Null parameters are left out and the rest become strings; for example, trackBuyInitEvent
     * with a null issueId sends only publication_id and product_type.
     */
    private fun track(event: String, vararg params: Pair<String, Any?>) =
        AnalyticsTracker.logEvent(event, params.filter { it.second != null }.associate { it.first to it.second.toString() })

    override suspend fun trackBuyInitEvent(publicationId: Int, issueId: Int?, productType: Int) =
        track("rec_buy_init", "publication_id" to publicationId, "issue_id" to issueId, "product_type" to productType)

    override suspend fun trackViewEvent(publicationId: Int) = track("rec_view", "publication_id" to publicationId)

    /**
     * The ids are joined with commas, so [3, 7] is sent as "3,7".
     */
    override suspend fun trackShowRecommendActionEvent(scenarioId: String, publicationIds: List<Int>) =
        track("rec_show", "scenario" to scenarioId, "publication_ids" to publicationIds.joinToString(","))

    override suspend fun trackReadEvent(publicationId: Int, issueId: Int) =
        track("rec_read", "publication_id" to publicationId, "issue_id" to issueId)

    override suspend fun trackRecClickEvent(scenarioId: String, publicationId: Int, recId: Int?) =
        track("rec_click", "scenario" to scenarioId, "publication_id" to publicationId, "rec_id" to recId)
}
