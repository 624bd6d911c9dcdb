/*
 * Drives ProfileActivity under Robolectric against the test application's component, checking
 * which rows each destination lists and which screen each row starts. The helpers lay the
 * RecyclerView out at a fixed size so its rows exist as child views, then find a row by its title
 * text; waitFor polls until the asynchronous loads settle. All tests share the application
 * component, so a user id, saved email or billing flag set in one step is what later launches in
 * the same test see. Several flows chain screens by hand: a recorded start-for-result intent
 * builds the next activity, and results go back through callOnActivityResult.
 */
package app.profile.view

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.lib.config.domain.repository.ConfigurationRepository
import app.profile.view.navigation.ProfileDestination
import com.calnovo.baseapplication.common.presentation.home.view.activity.HomeActivity
import com.calnovo.baseapplication.common.presentation.library.view.fragment.LibraryFragment
import com.calnovo.baseapplication.common.presentation.authentication.view.activity.AuthenticationActivity
import com.calnovo.baseapplication.common.presentation.profile.view.activity.PaymentSummaryActivity
import com.calnovo.baseapplication.common.presentation.web.WebPageActivity
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication.Companion.waitFor
import com.clean.eating.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    /**
     * The application is cast to TestCalnovoApplication, which supplies the component as well as
     * the withApiDown and awaitRemoteConfigDefaults helpers used in these tests.
     */
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val component = app.applicationComponent
    private val user = component.provideUserManagerRepository()

    /**
     * Row titles and subtitles are compared as English text, so the default locale is set to US
     * before each test.
     */
    @Before
    fun locale() = Locale.setDefault(Locale.US)

    /**
     * A null destination gives the top-level profile; setup takes the activity through create,
     * start and resume so it is visible.
     */
    private fun launch(destination: ProfileDestination? = null): ProfileActivity =
        Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.intent(app, null, destination)).setup().get()

    private fun ProfileActivity.rowViews(): List<View> {
        val list = findViewById<RecyclerView>(R.id.profile_list)
        // The list is measured 1080 pixels wide with an unspecified height and laid out 3000 tall,
        // so the RecyclerView binds its rows as children; rows below that height would not be
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 1080, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ProfileActivity.rows() = rowViews().map { it.text(R.id.profile_item_title) }
    /**
     * single throws if no row or more than one row has the title, so a click never lands on an
     * ambiguous row.
     */
    private fun ProfileActivity.click(title: String) = rowViews().single { it.text(R.id.profile_item_title) == title }.performClick()
    /**
     * nextStartedActivity consumes the recorded intent, so each call returns the activity started
     * since the previous call.
     */
    private fun ProfileActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun theProfileListsItsRowsAndEachOpensItsScreen() {
        val profile = launch()
        // A signed-out profile is expected to show exactly these four rows in this order; the last
        // row's subtitle names the session's newsstand.
        waitFor { profile.rows() == listOf("Sign in", "How to read", "About", "Store") }
        assertEquals("Clean Eating US", profile.rowViews().last().text(R.id.profile_item_subtitle))

        profile.click("Sign in")
        // Sign in is started for result with request code 1001, so the profile can react when
        // authentication comes back.
        val signIn = shadowOf(profile).nextStartedActivityForResult
        assertEquals(AuthenticationActivity::class.java.name, signIn.intent.component!!.className)
        assertEquals(1001, signIn.requestCode)
        profile.click("How to read")
        // The other rows reopen ProfileActivity with a destination extra holding the enum's name.
        assertEquals(ProfileDestination.SUPPORT.name, profile.started().getStringExtra("destination"))
        profile.click("About")
        assertEquals(ProfileDestination.ABOUT.name, profile.started().getStringExtra("destination"))
        shadowOf(profile).clickMenuItem(R.id.profile_preferences)
        assertEquals(ProfileDestination.PREFERENCES.name, profile.started().getStringExtra("destination"))

        // the store lists the API's newsstands; the one picked becomes the session's
        profile.click("Store")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Picking the second dialog item is expected to make getCydenexId return 20, and the store
        // row's subtitle is expected to follow that choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(20, user.getCydenexId())
        waitFor { profile.rowViews().last().text(R.id.profile_item_subtitle) == "Clean Eating UK" }

        // A user id plus a saved email makes the next launch a signed-in profile: the email takes
        // the place of Sign in and a payment row appears.
        user.setUserId(500)
        component.settingsInteractor.saveEmail("reader@example.com")
        val signedIn = launch()
        waitFor { signedIn.rows() == listOf("reader@example.com", "Payment information", "How to read", "About", "Store") }
        signedIn.click("Payment information")
        assertEquals(PaymentSummaryActivity::class.java.name, signedIn.started().component!!.className)
        // For a social user, the first row is expected to read Account instead of the email.
        user.setSocialUser(true)
        val social = launch()
        waitFor { social.rows().firstOrNull() == "Account" }
    }

    @Test
    fun withoutTheApiTheProfileSaysSoAndShowsItsRowsOnceItIsBack() {
        // a fresh install: the store row needs the API, as no newsstand was stored yet
        lateinit var screen: ActivityController<ProfileActivity>
        // withApiDown keeps the API unreachable only inside its block, so the toast has to be
        // awaited there; the screen leaves the block with no rows loaded.
        app.withApiDown {
            screen = Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.intent(app)).setup()
            waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.network_error) }
        }
        // Pausing and resuming is expected to retry the load now that the API is back, filling the
        // same four rows.
        screen.pause().resume()
        waitFor { screen.get().rows() == listOf("Sign in", "How to read", "About", "Store") }
    }

    @Test
    fun restoringPurchasesWithoutBillingSaysSoAndCanBeTriedAgain() {
        // Google in-app billing as the only payment method: the profile offers to restore purchases
        val field = component.javaClass.getDeclaredField("configurationRepository").apply { isAccessible = true }
        val config = field.get(component) as ConfigurationRepository
        field.set(component, object : ConfigurationRepository by config { override val isBraintreeSupported = false })
        user.setUserId(500)
        component.settingsInteractor.saveEmail("reader@example.com")
        val profile = launch()
        waitFor { profile.rows() == listOf("reader@example.com", "Restore purchases", "How to read", "About", "Store") }
        // The billing client's reachable flag is flipped between two clicks on the same row.
        // Unreachable gives the network-error toast; reachable with nothing bought gives the
        // nothing-to-restore toast. So the row still works after a failure.
        component.billingClient.reachable = false
        profile.click("Restore purchases")
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        component.billingClient.reachable = true
        profile.click("Restore purchases")
        assertEquals(app.getString(R.string.profile_nothing_to_restore), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAccountSignsOutOnlyAfterAsking() {
        user.setUserId(500)
        component.settingsInteractor.saveEmail("reader@example.com")
        // from the library: Profile, then the account
        val homeController = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeController.get()
        // The library must load its three issues before the bookmark is added, so the bookmark
        // count that follows is the only change.
        val library = home.currentFragment() as LibraryFragment
        waitFor { library.presenter.dataSet.size == 3 }
        component.calnovoSdk.addBookmark(1001, 101, 4, "Green smoothies") // the reader saved one: a sticky BookmarkEvent
        waitFor { library.presenter.bookmarksDataSet?.size == 1 }
        home.findViewById<BottomNavigationView>(R.id.home_navigation).selectedItemId = R.id.navigation_profile
        // Selecting the profile tab starts ProfileActivity for result. Home is paused by hand
        // because the profile is built as a separate controller from the recorded intent.
        val profileRequest = shadowOf(home).nextStartedActivityForResult
        homeController.pause()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, profileRequest.intent).setup().get()
        waitFor { profile.rows().firstOrNull() == "reader@example.com" }
        profile.click("reader@example.com")
        val accountRequest = shadowOf(profile).nextStartedActivityForResult
        val account = Robolectric.buildActivity(ProfileActivity::class.java, accountRequest.intent).setup().get()
        waitFor { account.rows() == listOf("reader@example.com", "User ID", "Change password", "Sign out") }
        account.click("Change password")
        // Change password opens the web page at the repository's login URL.
        assertEquals(component.configurationRepository().loginUrl, account.started().getStringExtra(WebPageActivity.EXTRA_URL))

        account.click("Sign out")
        // Sign out acts only once the dialog's positive button is pressed. The account screen then
        // finishes with RESULT_OK and the user is no longer logged in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { account.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        assertFalse(user.isUserLogged())

        // back on the library, it follows the new session: none of the previous user's issues or bookmarks
        shadowOf(profile).callOnActivityResult(accountRequest.requestCode, shadowOf(account).resultCode, null)
        shadowOf(home).callOnActivityResult(profileRequest.requestCode, shadowOf(profile).resultCode, null)
        homeController.resume()
        waitFor { runBlocking { component.newsstandsDatabaseRepository.getActiveLibraryIssues() }.isEmpty() &&
            library.presenter.dataSet.isEmpty() && library.presenter.bookmarksDataSet.isNullOrEmpty() }

        val userId = launch(ProfileDestination.USER_ID)
        // With no one signed in, the user id screen shows a single row reading 0.
        waitFor { userId.rows() == listOf("0") }
    }

    @Test
    fun aboutFollowsTheCustomUrlRuleAndTheVersionTogglesTestMode() {
        val about = launch(ProfileDestination.ABOUT)
        // only the custom terms URL is set: privacy is not listed
        waitFor {
            about.rows() == listOf("Terms of service", "Third-party licences", "California privacy rights",
                "Do not sell my personal information", "Clean Eating reader v1.43.1")
        }
        // Each legal row starts WebPageActivity with its URL in EXTRA_URL; the licences page is a
        // packaged asset.
        about.click("Terms of service")
        assertEquals("https://www.example.com/clean-eating/terms", about.started().getStringExtra(WebPageActivity.EXTRA_URL))
        about.click("Third-party licences")
        assertEquals("file:///android_asset/licenses.html", about.started().getStringExtra(WebPageActivity.EXTRA_URL))
        about.click("California privacy rights")
        assertEquals("https://www.example.com/ccpa", about.started().getStringExtra(WebPageActivity.EXTRA_URL))

        // Ten taps on the version row leave test mode off; the eleventh turns it on and shows the
        // toast.
        repeat(10) { about.click("Clean Eating reader v1.43.1") }
        assertFalse(component.settingsInteractor.isTestModeEnabled())
        about.click("Clean Eating reader v1.43.1")
        assertTrue(component.settingsInteractor.isTestModeEnabled())
        assertEquals(app.getString(R.string.profile_test_mode_enabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadPreferencesAndHowToNavigateShowTheirRows() {
        // The controller is kept so the lifecycle can be driven below.
        val screen = Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.intent(app, null, ProfileDestination.PREFERENCES)).setup()
        val preferences = screen.get()
        waitFor { preferences.rows() == listOf("Downloads", "Download over mobile data") }
        // This is a lambda rather than a value, so the switch is looked up again after the
        // lifecycle steps below may have rebound the row.
        val toggle = { preferences.rowViews()[1].findViewById<SwitchCompat>(R.id.profile_item_toggle) }
        // Downloading over mobile data starts enabled; one click is expected to save false through
        // the preferences interactor.
        assertTrue(toggle().isChecked)
        toggle().performClick()
        assertFalse(component.preferencesInteractor.getDownloadUsingCellular())
        // left and come back to: the switch shows the saved value
        screen.pause().stop().restart().start().resume()
        waitFor { !toggle().isChecked }

        val howTo = launch(ProfileDestination.SUPPORT)
        // The support destination lists the how-to topics in this order.
        waitFor { howTo.rows() == listOf("Tap", "Swipe", "Page view", "Text view", "Text tools", "Bookmarks", "Contents") }
    }
}
