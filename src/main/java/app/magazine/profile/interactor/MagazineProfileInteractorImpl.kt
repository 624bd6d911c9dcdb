/*
 * Serves an issue profile by fetching table-of-contents data and recommendations, opening issues
 * and articles through the SDK repository, sharing, and reporting user actions as analytics. Most
 * tracking methods build a SparseArray keyed by string resource ids and hand it to the analytics
 * repository, while one method resolves the keys to strings and logs through AnalyticsTracker
 * directly. Calls to the recommendations interactor, and download cancellation, are launched with
 * CoroutineExecutor on the injected dispatchers and are not awaited. The class keeps no mutable
 * state of its own; each call reads configuration and repositories afresh.
 */
package app.magazine.profile.interactor

import android.util.SparseArray
import app.analytics.repository.AnalyticsRepository
import app.analytics.tracker.AnalyticsTracker
import app.common.coroutines.CoroutineDispatchers
import app.common.coroutines.CoroutineExecutor
import app.common.text.StringChecks
import app.lib.config.domain.repository.ConfigurationRepository
import app.domain.repository.resources.ResourcesRepository
import app.cydenex.base.common.domain.repository.remote.NewsstandsApiRepository
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import app.magazine.profile.repository.CalnovoSdkRepository
import app.data.sharing.SharingRepository
import app.domain.model.IssueShareData
import app.cydenex.base.common.domain.model.IssueTocInformation
import app.cydenex.webservice.Subscription
import app.review.ReviewInteractor
import app.ui.model.PromotionType
import app.ui.model.RecommendationItem
import app.ui.purchase.PurchaseMode
import com.clean.eating.R
import com.calnovo.sdk.R as SdkR

/**
 * Depends only on constructor-injected collaborators, so every behaviour switch, such as the TOC,
 * recommendations, in-app billing or sharing, comes from ConfigurationRepository or
 * RecommendationsInteractor at call time.
 */
class MagazineProfileInteractorImpl(
    private val configurationRepository: ConfigurationRepository,
    private val recommendationsInteractor: RecommendationsInteractor,
    private val calnovoSdkRepository: CalnovoSdkRepository,
    private val calnovoAnalyticsRepository: AnalyticsRepository,
    private val resourcesRepository: ResourcesRepository,
    private val sharingRepository: SharingRepository,
    private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository,
    private val newsstandsApiRepository: NewsstandsApiRepository,
    private val reviewInteractor: ReviewInteractor,
    private val coroutineDispatchers: CoroutineDispatchers
) : MagazineProfileInteractor {

    /**
     * Returns null when TOC is disabled. Otherwise the lookup is scoped to the current cydenex
     * from the database.
     */
    override suspend fun getIssueTocInformationList(issueId: Int): IssueTocInformation? =
        if (configurationRepository.isTocHidden) {
            // No TOC information when the configuration disables it
            null
        } else {
            // The cydenex is looked up on every call; it is not cached here.
            val currentCydenex = newsstandsDatabaseRepository.getCurrentCydenex()
            newsstandsApiRepository.getIssueTocInformationList(currentCydenex.id, issueId)
        }

    /**
     * Yields null, not an empty result, when recommendations are switched off, so callers must
     * handle null separately from an empty list.
     */
    override suspend fun getRecommendations(publicationId: Int) =
        if (recommendationsInteractor.getAreRecommendationsEnabled()) {
            recommendationsInteractor.getRecommendations(
                publicationId, 25,
                1, "A_ITEM_YMAL"
            )
        } else {
            null
        }

    /**
     * Reads the configuration flag on every call, so a configuration change takes effect without
     * rebuilding this object.
     */
    override fun shouldHandleGooglePurchase(): Boolean {
        return this.configurationRepository.supportsGoogleIap
    }

    /**
     * Sends one click event, and when listName contains "Recommended" (case-sensitive) also
     * reports a recommendation click in the background with no rec id.
     */
    override fun trackClickIssueProfileCard(
        publicationId: Int, issueId: Int, issuePosition: Int, listName: String, sourceScreen: String, articleId: Int?
    ) {
        val params = SparseArray<String>().apply {
            put(R.string.an_param_publication_id, publicationId.toString())
            put(R.string.an_param_issue_id, issueId.toString())
            // The article id key is added only when articleId is non-null, so the event simply
            // lacks that parameter otherwise.
            articleId?.let { put(R.string.zsdk_an_param_article_id, it.toString()) }
            put(R.string.an_param_clicked_card_position, issuePosition.toString())
            put(R.string.an_param_clicked_list_name, listName)
            put(R.string.an_param_source_screen, sourceScreen)
        }
        this.calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_profile_card, params)

        if (listName.contains("Recommended")) {
            this.trackRecClickEventYusp("A_ITEM_YMAL", publicationId, null)
        }
    }

    override fun trackClickCheckout(publicationId: Int, issueId: Int, publicationName: String) {
        val params = SparseArray<String>().apply {
            put(R.string.an_param_publication_id, publicationId.toString())
            put(R.string.an_param_issue_id, issueId.toString())
            // The publication name key comes from the SDK's resources, not the app's, so both
            // resource sets must define their ids.
            put(SdkR.string.an_param_publication_name, publicationName)
        }
        // Sent through trackEvent rather than trackClick, unlike most handlers here.
        this.calnovoAnalyticsRepository.trackEvent(R.string.an_click_issue_add_library, params)
    }

    override fun trackOpenTocListClickEvent(issueId: Int, publicationId: Int) {
        val params = SparseArray<String>().apply {
            put(R.string.an_param_publication_id, publicationId.toString())
            put(R.string.an_param_issue_id, issueId.toString())
            // The list type value is resolved through the analytics repository, not the raw
            // resources repository.
            put(
                R.string.an_param_list_type,
                calnovoAnalyticsRepository.getAnalyticsValue(R.string.an_value_issue_profile_list_type_articles)
            )
        }
        this.calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_profile_view_all, params)
    }

    /**
     * Ids arrive already as strings here, so they are put into the params without conversion.
     */
    override fun trackOnOpenCategoryClick(issueId: String, publicationId: String) {
        val params = SparseArray<String>().apply {
            put(R.string.an_param_issue_id, issueId)
            put(R.string.an_param_publication_id, publicationId)
        }
        this.calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_category, params)
    }

    override fun trackOpenIssueMoreInfoEvent(issueId: Int, publicationId: Int) {
        val params = SparseArray<String>().apply {
            put(R.string.an_param_publication_id, publicationId.toString())
            put(R.string.an_param_issue_id, issueId.toString())
        }
        this.calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_detail_more, params)
    }

    /**
     * The review interactor is told only after the SDK call returns; if openArticle throws,
     * onContentOpened is skipped.
     */
    override suspend fun openArticle(issueId: Int, articleId: Int) {
        calnovoSdkRepository.openArticle(issueId, articleId)
        reviewInteractor.onContentOpened()
    }

    /**
     * Order matters: the reader is opened first, then analytics and the background read event,
     * then the review hook; an exception from openReader stops the rest.
     */
    override suspend fun openReader(issueId: Int, publicationId: Int, isOwned: Boolean) {
        calnovoSdkRepository.openReader(issueId)
        this.trackOpenIssueClickEvent(issueId, publicationId.toString(), isOwned)
        this.trackReadEventYusp(issueId, publicationId)
        reviewInteractor.onContentOpened()
    }

    /**
     * Fire-and-forget: returns before the SDK cancellation runs, and any result or failure is not
     * reported back to the caller.
     */
    override fun cancelDownload(issueId: Int) {
        CoroutineExecutor.launchInBackground(
            {
                calnovoSdkRepository.cancelDownload(issueId)
            },
            context = coroutineDispatchers
        )
    }

    /**
     * Unlike the SparseArray handlers, this one resolves each parameter key to its string and logs
     * a map through AnalyticsTracker, then records a view event for recommendations.
     */
    override fun trackOpenIssueProfileEvent(
        issueId: Int, publicationId: Int, publicationName: String, sourceScreen: String
    ) {
        val params = HashMap<String, String>().apply {
            put(
                this@MagazineProfileInteractorImpl.resourcesRepository.getString(
                    R.string.an_param_publication_id
                ),
                publicationId.toString()
            )
            put(
                this@MagazineProfileInteractorImpl.resourcesRepository.getString(
                    SdkR.string.an_param_publication_name
                ),
                publicationName
            )
            put(
                this@MagazineProfileInteractorImpl.resourcesRepository.getString(
                    R.string.an_param_issue_id
                ),
                issueId.toString()
            )
            put(
                this@MagazineProfileInteractorImpl.resourcesRepository.getString(
                    R.string.an_param_source_screen
                ),
                sourceScreen
            )
        }
        AnalyticsTracker.logEvent(
            this@MagazineProfileInteractorImpl.resourcesRepository.getString(R.string.an_event_open_issue_profile),
            params
        )
        this.trackViewEventYusp(publicationId)
    }

    /**
     * Does nothing at all when hasBranchIo() is false; no fallback share path exists here.
     */
    override fun shareMagazine(issueId: Int, issueName: String, publicationId: Int, publicationName: String) {
        if (this.configurationRepository.hasBranchIo()) {
            sharingRepository.shareMagazineLink(IssueShareData(issueId, issueName, publicationId, publicationName))
        }
    }

    /**
     * The same params array is sent twice, first under the access-bundle event and then under the
     * generic purchase event, so both carry identical parameters.
     */
    override fun trackClickAycrAccessBundle(
        issueId: Int,
        publicationId: Int,
        publicationName: String,
        isFreeTrial: Boolean,
        sourceScreen: String
    ) {
        val params = SparseArray<String>()
        params.put(R.string.an_param_publication_id, publicationId.toString())
        params.put(R.string.an_param_issue_id, issueId.toString())
        params.put(SdkR.string.an_param_publication_name, publicationName)
        params.put(R.string.an_param_free_trial, isFreeTrial.toString())
        params.put(R.string.an_param_source_screen, sourceScreen)
        params.put(
            R.string.an_param_item_type,
            this.resourcesRepository.getString(R.string.an_param_item_type_access_bundle)
        )
        // The subscription type is fixed to "Access", the enum constant's name, rather than
        // derived from a product.
        params.put(R.string.an_param_subscription_type, IssueAccessType.Access.name)
        this.calnovoAnalyticsRepository.trackEvent(R.string.an_click_issue_purchase_access_bundle, params)
        this.calnovoAnalyticsRepository.trackEvent(R.string.an_click_issue_purchase, params)
    }

    override fun trackClickPurchase(
        issueId: Int,
        publicationId: Int,
        productType: Int,
        publicationName: String,
        subscription: Subscription?,
        frequency: String,
        purchaseMode: PurchaseMode,
        bannerCampaignId: String?,
        sourceScreen: String
    ) {
        // Only SINGLE_ISSUE and SUBSCRIPTION produce events; any other purchase mode is silently
        // ignored.
        when (purchaseMode) {
            PurchaseMode.SINGLE_ISSUE -> trackOnClickSingleIssueEvents(issueId, publicationId, productType, sourceScreen)
            PurchaseMode.SUBSCRIPTION -> trackOnClickSubscriptionEvents(
                issueId, publicationId, productType, subscription, bannerCampaignId, frequency, sourceScreen
            )
            else -> { /* NOP */ }
        }
    }

    /**
     * The buy-init event is sent with the issue id, unlike the subscription path, which passes
     * null.
     */
    private fun trackOnClickSingleIssueEvents(
        issueId: Int,
        publicationId: Int,
        productType: Int,
        issueOrigin: String
    ) {
        trackBuyInitEventYusp(publicationId, issueId, productType)
        val params = SparseArray<String>().apply {
            put(R.string.an_param_issue_id, issueId.toString())
            put(R.string.an_param_publication_id, publicationId.toString())
        }
        calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_profile_buy, params)
        // The array is extended after the first click, so the profile-buy event carries only the
        // two ids while the later purchase event also carries the source screen and item type.
        params.apply {
            put(R.string.an_param_source_screen, issueOrigin)
            put(
                R.string.an_param_item_type,
                resourcesRepository.getString(R.string.an_param_item_type_single_issue)
            )
        }
        calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_purchase, params)
    }

    private fun trackOnClickSubscriptionEvents(
        issueId: Int,
        publicationId: Int,
        productType: Int,
        sub: Subscription?,
        bannerCampaignId: String?,
        renewalFrequency: String,
        issueOrigin: String
    ) {
        // Subscriptions report buy-init with a null issue id.
        trackBuyInitEventYusp(publicationId, null, productType)
        val params = SparseArray<String>()
        params.put(R.string.an_param_issue_id, issueId.toString())
        params.put(R.string.an_param_publication_id, publicationId.toString())
        params.put(
            R.string.an_param_item_type,
            this.resourcesRepository.getString(R.string.an_param_item_type_subscription)
        )
        params.put(R.string.an_param_source_screen, issueOrigin)
        // A non-empty bannerCampaignId takes precedence and skips the whole subscription block:
        // for example, bannerCampaignId "X" with a non-null sub sends campaign "X" but no
        // subscription name, type, frequency or issue count.
        if (!StringChecks.isEmpty(bannerCampaignId)) {
            params.put(R.string.an_param_banner_campaign_id, bannerCampaignId)
        } else if (sub != null) {
            // Only the first price's coupon is consulted; a missing price list or coupon leaves
            // the campaign key unset.
            val couponDto = sub.prices
                ?.firstOrNull()
                ?.couponDto
            if (couponDto != null && !StringChecks.isEmpty(couponDto.campaignCode)) {
                params.put(R.string.an_param_banner_campaign_id, couponDto.campaignCode)
            }
            params.put(
                R.string.an_param_subscription_name, sub.product.name
            )
            // Maps the product's numeric type through IssueAccessType.getType, so type 4 is
            // reported as "Access" and any unmapped type as "SingleIssue".
            params.put(
                R.string.an_param_subscription_type,
                IssueAccessType.getType(sub.product.type).name
            )
            params.put(R.string.an_param_renewal_frequency, renewalFrequency)
            // A null credit count is reported as "1".
            params.put(
                R.string.an_param_campaign_num_issues,
                (sub.product.credits ?: 1).toString()
            )
        }
        params.put(R.string.an_param_source_screen, issueOrigin)
        this.calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_profile_subscribe, params)

        // The promotion type is added only after the subscribe click is sent, so only the
        // following purchase event carries it; a null sub or unknown promotion adds nothing.
        val promotionType = sub?.promotionType
        when (promotionType) {
            PromotionType.FreePromotionType -> {
                params.put(
                    R.string.an_param_promotion_type,
                    this.calnovoAnalyticsRepository.getAnalyticsValue(R.string.an_value_promotion_free_trial)
                )
            }
            PromotionType.SinglePaymentPromotionType -> {
                params.put(
                    R.string.an_param_promotion_type,
                    this.calnovoAnalyticsRepository.getAnalyticsValue(R.string.an_value_promotion_single_payment)
                )
            }
            PromotionType.RecurrentPaymentPromotionType -> {
                params.put(
                    R.string.an_param_promotion_type,
                    this.calnovoAnalyticsRepository.getAnalyticsValue(R.string.an_value_promotion_recurrent_payment)
                )
            }
            else -> { /* NOP */ }
        }

        this.calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_purchase, params)
    }

    /**
     * The access type value is chosen by isOwned: true sends the checkout value, false sends the
     * entitlement value.
     */
    private fun trackOpenIssueClickEvent(
        issueId: Int, publicationId: String, isOwned: Boolean
    ) {
        val params = SparseArray<String>()
        params.put(R.string.an_param_publication_id, publicationId)
        params.put(R.string.an_param_issue_id, issueId.toString())
        params.put(
            R.string.an_param_access_type,
            if (isOwned) this.calnovoAnalyticsRepository.getAnalyticsValue(R.string.an_value_access_type_checkout) else this.calnovoAnalyticsRepository.getAnalyticsValue(
                R.string.an_value_access_type_entitlement
            )
        )
        this.calnovoAnalyticsRepository.trackClick(R.string.an_click_issue_profile_read, params)
    }

    /**
     * Each of the following helpers launches its recommendations call in the background with the
     * injected dispatchers, so tracking never blocks the caller and its completion is not
     * observed.
     */
    private fun trackBuyInitEventYusp(publicationId: Int, issueId: Int?, productType: Int) {
        CoroutineExecutor.launchInBackground(
            {
                recommendationsInteractor.trackBuyInitEvent(publicationId, issueId, productType)
            },
            context = coroutineDispatchers
        )
    }

    private fun trackViewEventYusp(publicationId: Int) {
        CoroutineExecutor.launchInBackground(
            {
                recommendationsInteractor.trackViewEvent(publicationId)
            },
            context = coroutineDispatchers
        )
    }

    /**
     * Only the publication ids of the shown items are reported, in list order.
     */
    override fun trackShowRecommendActionEventYusp(recommendations: List<RecommendationItem>) {
        CoroutineExecutor.launchInBackground(
            {
                recommendationsInteractor.trackShowRecommendActionEvent("A_ITEM_YMAL",
                    recommendations.map { it.publicationId }
                )
            },
            context = coroutineDispatchers
        )
    }

    private fun trackReadEventYusp(issueId: Int, publicationId: Int) {
        CoroutineExecutor.launchInBackground(
            {
                recommendationsInteractor.trackReadEvent(publicationId, issueId)
            },
            context = coroutineDispatchers
        )
    }

    private fun trackRecClickEventYusp(scenarioId: String, publicationId: Int, recId: Int?) {
        CoroutineExecutor.launchInBackground(
            {
                recommendationsInteractor.trackRecClickEvent(scenarioId, publicationId, recId)
            },
            context = coroutineDispatchers
        )
    }

    /**
     * Converts a product's numeric type into the name reported as the subscription type.
     */
    enum class IssueAccessType {
        SingleIssue,
        Access,
        Time,
        Count;

        companion object {
            /**
             * Only 2, 3 and 4 have their own constants; any other value, such as 0, 1 or a
             * negative number, falls back to SingleIssue.
             */
            fun getType(type: Int) = when (type) {
                2 -> Count
                3 -> Time
                4 -> Access
                else -> SingleIssue
            }
        }
    }
}
