/*
 * Declares what the issue profile asks of one interactor: the table of contents, recommendations,
 * opening the reader or an article, cancelling a download, sharing, and an analytics event for
 * each tap. ApplicationComponent builds its implementation from configuration, recommendations,
 * the reader SDK repository, analytics, resources, sharing, the local store, the API, in-app
 * review and coroutine dispatchers. The tracking and share methods are plain functions, so a click
 * handler can call them without a coroutine.
 */
package app.magazine.profile.interactor

import app.cydenex.base.common.domain.model.IssueTocInformation
import app.cydenex.webservice.Subscription
import app.ui.model.RecommendationItem
import app.ui.purchase.PurchaseMode

/**
 * An issue's profile: its contents, recommendations, reading, sharing and purchase tracking.
 */
interface MagazineProfileInteractor {
    suspend fun getIssueTocInformationList(issueId: Int): IssueTocInformation?
    suspend fun getRecommendations(publicationId: Int): List<RecommendationItem>?
    fun shouldHandleGooglePurchase(): Boolean
    fun trackClickIssueProfileCard(publicationId: Int, issueId: Int, issuePosition: Int, listName: String, sourceScreen: String, articleId: Int?)
    fun trackClickCheckout(publicationId: Int, issueId: Int, publicationName: String)
    fun trackOpenTocListClickEvent(issueId: Int, publicationId: Int)
    /**
     * Unlike the other tracking methods, this one takes its ids as strings.
     */
    fun trackOnOpenCategoryClick(issueId: String, publicationId: String)
    fun trackOpenIssueMoreInfoEvent(issueId: Int, publicationId: Int)
    suspend fun openArticle(issueId: Int, articleId: Int)
    suspend fun openReader(issueId: Int, publicationId: Int, isOwned: Boolean)
    fun cancelDownload(issueId: Int)
    fun trackOpenIssueProfileEvent(issueId: Int, publicationId: Int, publicationName: String, sourceScreen: String)
    fun shareMagazine(issueId: Int, issueName: String, publicationId: Int, publicationName: String)
    fun trackClickAycrAccessBundle(issueId: Int, publicationId: Int, publicationName: String, isFreeTrial: Boolean, sourceScreen: String)
    /**
     * subscription and bannerCampaignId may be null; a Subscription carries its product, its
     * prices with optional coupon campaign codes, and its promotion type.
     */
    fun trackClickPurchase(issueId: Int, publicationId: Int, productType: Int, publicationName: String, subscription: Subscription?,
                           frequency: String, purchaseMode: PurchaseMode, bannerCampaignId: String?, sourceScreen: String)
    fun trackShowRecommendActionEventYusp(recommendations: List<RecommendationItem>)
}
