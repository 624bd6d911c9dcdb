/*
 * Robolectric tests of the magazine profile interactor that observe its effects from outside. They
 * read analytics events as log lines under the AnalyticsTracker tag, reader requests and downloads
 * in the component's calnovoSdk, toasts, and the share chooser started on the application. Each
 * test starts with a US default locale and an emptied log, so events only sees what that test
 * logged.
 */
package app.magazine.profile.interactor

import android.content.Intent
import app.cydenex.webservice.Subscription
import app.ui.model.PromotionType
import app.ui.purchase.PurchaseMode
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import com.calnovo.sdk.CalnovoSdk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MagazineProfileInteractorImplTest {
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val component = app.applicationComponent
    private val interactor = component.magazineProfileInteractor

    @Before
    fun setUp() {
        Locale.setDefault(Locale.US)
        ShadowLog.clear()
    }

    /** The analytics events logged so far, as "event {param=value, ...}". */
    private fun events(prefix: String = "") = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }.filter { it.startsWith(prefix) }

    /**
     * Polls every 10 ms for up to 5000 ms for an event logged off the test thread; single then
     * fails if none arrived or if more than one did.
     */
    private fun awaitEvent(prefix: String): String {
        val end = System.currentTimeMillis() + 5000
        while (events(prefix).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        return events(prefix).single()
    }

    @Test
    fun tableOfContentsAndRecommendationsComeFromTheApi() = runBlocking {
        assertEquals(listOf("Green smoothies", "Spring salads"), interactor.getIssueTocInformationList(1001)!!.articles.map { it.title })
        assertEquals(listOf(102), interactor.getRecommendations(101)!!.map { it.publicationId })
    }

    @Test
    fun openingContentRecordsTheReaderRequestTracksAndAsksForAReviewWhenDue() = runBlocking {
        app.awaitRemoteConfigDefaults()
        interactor.openReader(1001, 101, isOwned = true)
        assertEquals(listOf("issue 1001"), component.calnovoSdk.openRequests)
        assertEquals("issue_profile_read {access_type=access_type_checkout, issue_id=1001, publication_id=101}",
            events("issue_profile_read").single())
        // rec_read arrives later, so it is awaited rather than read at once.
        assertEquals("rec_read {issue_id=1001, publication_id=101}", awaitEvent("rec_read"))

        // Eight article opens bring no toast; the ninth shows the review request and clears
        // shouldRequestReview.
        repeat(8) { interactor.openArticle(1001, 2) }
        assertNull(ShadowToast.getTextOfLatestToast())
        interactor.openArticle(1001, 2)
        assertEquals(app.getString(com.clean.eating.R.string.review_request), ShadowToast.getTextOfLatestToast())
        assertFalse(component.provideUserManagerRepository().shouldRequestReview())
        assertEquals("article 2 of issue 1001", component.calnovoSdk.openRequests.last())
    }

    @Test
    fun sharingStartsTheShareSheetWithTheConfiguredLink() {
        interactor.shareMagazine(1002, "Summer 2026", 101, "Clean Eating")
        val chooser = shadowOf(app).nextStartedActivity
        // The started activity is the chooser, which carries the share intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The text is publication - issue, then the share link carrying both ids.
        assertEquals("Clean Eating - Summer 2026: https://www.example.com/share/magazine?publication_id=101&issue_id=1002",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun cancelDownloadStopsTheRunningDownloadInTheBackground() {
        // Counted down by onIssueStopped once the cancelled download stops.
        val stopped = CountDownLatch(1)
        component.calnovoSdk.listeners.add(object : CalnovoSdk.DownloadListener {
            var asked = false
            override fun onIssueStarted(issueId: Int, publicationId: Int) = Unit
            override fun onProgress(issueId: Int, percent: Float) {
                // asked makes the cancel run only once, on the first progress callback.
                if (!asked) {
                    asked = true
                    interactor.cancelDownload(issueId)
                    Thread.sleep(300) // the cancellation runs in the background meanwhile
                }
            }
            override fun onIssueStopped(issueId: Int, publicationId: Int) = stopped.countDown()
            override fun onIssueCompleted(issueId: Int) = Unit
            override fun onError(publicationId: Int, issueId: Int, error: Throwable) = Unit
        })
        val download = component.calnovoSdk.downloadIssue(1001, 101)
        // get fails with an exception whose cause is CancellationException.
        assertTrue(runCatching { download.get() }.exceptionOrNull()?.cause is java.util.concurrent.CancellationException)
        assertTrue(stopped.await(1, TimeUnit.SECONDS))
        // Afterwards the issue is not fully downloaded.
        assertFalse(component.calnovoSdk.getIssuesInformation().single().isFullDownloaded)
    }

    @Test
    fun purchaseTrackingSendsTheParametersItBuilds() {
        val offer = Subscription(Subscription.Product("Annual", 3, null),
            listOf(Subscription.Price(29.99, Subscription.Coupon("SPRING"))), PromotionType.FreePromotionType)
        interactor.trackClickPurchase(1001, 101, 2, "Clean Eating", offer, "yearly", PurchaseMode.SUBSCRIPTION, null, "store")
        // With no banner id given, banner_campaign_id is the offer's coupon code, SPRING.
        assertEquals("issue_profile_subscribe {banner_campaign_id=SPRING, campaign_num_issues=1, issue_id=1001, item_type=subscription, " +
            "publication_id=101, renewal_frequency=yearly, source_screen=store, subscription_name=Annual, subscription_type=Time}",
            events("issue_profile_subscribe").single())
        // The free promotion shows as promotion_free_trial in the issue_purchase event.
        assertTrue(events("issue_purchase ").single().contains("promotion_type=promotion_free_trial"))

        ShadowLog.clear()
        interactor.trackClickPurchase(1001, 101, 2, "Clean Eating", offer, "yearly", PurchaseMode.SUBSCRIPTION, "BANNER7", "store")
        // A banner id that is given replaces the coupon code.
        assertTrue(events("issue_profile_subscribe").single().contains("banner_campaign_id=BANNER7"))

        ShadowLog.clear()
        interactor.trackClickPurchase(1001, 101, 1, "Clean Eating", null, "", PurchaseMode.SINGLE_ISSUE, null, "store")
        // A single issue with no offer logs only the ids in issue_profile_buy.
        assertEquals("issue_profile_buy {issue_id=1001, publication_id=101}", events("issue_profile_buy").single())
        assertEquals("issue_purchase {issue_id=1001, item_type=single_issue, publication_id=101, source_screen=store}",
            events("issue_purchase ").single())

        ShadowLog.clear()
        interactor.trackClickAycrAccessBundle(1001, 101, "Clean Eating", true, "store")
        // Both events carry the same parameters; substringAfter drops the event name before the
        // comparison.
        assertEquals(events("issue_purchase_access_bundle").single().substringAfter(' '), events("issue_purchase ").single().substringAfter(' '))
        assertTrue(events("issue_purchase ").single().contains("subscription_type=Access"))
    }
}
