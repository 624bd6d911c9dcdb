/*
 * Robolectric tests for the payment summary screen. Each test sets the application's billing
 * client (stored profile, subscriptions, reachability) before or during a launch, then starts the
 * screen the way it is opened from settings. The screen shows one of three roots: a call to action
 * when there is no profile, the summary when there is one, and the error view when the fetch
 * fails. Tests wait for a root, then check texts, the update screen started for a result, delete
 * dialogs, retry snackbars and the result code that back or Up reports.
 */
package com.calnovo.baseapplication.common.presentation.profile.view.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import billing.BillingClient
import billing.UpdatePaymentInfoActivity
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication
import com.calnovo.baseapplication.initialization.presentation.view.TestCalnovoApplication.Companion.waitFor
import com.clean.eating.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PaymentSummaryActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TestCalnovoApplication
    private val billing = app.applicationComponent.billingClient
    /**
     * The card profile that the tests reuse; copies change only the last four digits, the provider
     * or the email.
     */
    private val card = BillingClient.PaymentProfile(7, "Visa", "Ada", "Lovelace", "4242", null, "1 Garden Row", "Portland", "OR", "US")

    /** Started as the navigator starts it, from the settings screen. */
    private fun launch(): PaymentSummaryActivity {
        val intent = Intent(app, PaymentSummaryActivity::class.java).putExtra("EXTRA_PARAM_PAYMENT_SOURCE_SCREEN", "settings")
        // setup runs the activity to resumed, so its first fetch has already been triggered.
        return Robolectric.buildActivity(PaymentSummaryActivity::class.java, intent).setup().get()
    }

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun withoutAPaymentMethodTheCallToActionOpensTheUpdateScreen() {
        val activity = launch()
        waitFor { activity.visible(R.id.payment_method_call_to_action_root) }
        activity.findViewById<View>(R.id.add_payment_button).performClick()
        // Throws if the click started no activity; the request code must be 1003.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UpdatePaymentInfoActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1003, started.requestCode)

        // the update screen adds nothing: Up closes the screen and reports no change
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun cardAndPaypalProfilesAreShownWithTheirBillingAddress() {
        billing.storedProfile = card
        var activity = launch()
        waitFor { activity.visible(R.id.payment_summary_root) }
        assertEquals("Credit card (Visa)", activity.text(R.id.tv_payment_method))
        assertEquals("Ada Lovelace", activity.text(R.id.tv_first_row_item))
        // Only the last four digits are shown; the other groups are masked.
        assertEquals("•••• •••• •••• 4242", activity.text(R.id.tv_second_row_item))
        assertEquals(listOf("1 Garden Row", "Portland", "OR", "US"),
            listOf(R.id.tv_address, R.id.tv_city, R.id.tv_state, R.id.tv_country).map { activity.text(it) })

        billing.storedProfile = card.copy(last4 = "0000")
        activity = launch()
        waitFor { activity.visible(R.id.payment_summary_root) }
        // "0000" as the last four digits is masked too, so the whole number shows as dots.
        assertEquals("•••• •••• •••• ••••", activity.text(R.id.tv_second_row_item))

        billing.storedProfile = card.copy(provider = "paypal", email = "reader@example.com")
        activity = launch()
        waitFor { activity.visible(R.id.payment_summary_root) }
        assertEquals("PayPal", activity.text(R.id.tv_payment_method))
        // For the non-card provider, the email is masked except its first letter and domain, and
        // the second row is hidden.
        assertEquals("r*****@example.com", activity.text(R.id.tv_first_row_item))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.second_row).visibility)
    }

    @Test
    fun deletingAsksFirstRefusesWithSubscriptionsAndRetriesAfterAFailure() {
        billing.storedProfile = card
        billing.subscriptions = listOf("Clean Eating yearly")
        val activity = launch()
        waitFor { activity.visible(R.id.payment_summary_root) }
        activity.findViewById<View>(R.id.btn_delete).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // An active subscription blocks deletion; the message names the subscription's
        // publication.
        assertEquals(activity.getString(R.string.payment_summary_auto_renewable_subscription, "Clean Eating"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Reset so that the next lookup of the latest dialog only finds a dialog opened after this
        // point.
        ShadowAlertDialog.reset()

        // a failed check deletes nothing: its Retry, still up after a passed check whose deletion was cancelled, checks again, then asks
        billing.subscriptions = emptyList()
        billing.reachable = false
        activity.findViewById<View>(R.id.btn_delete).performClick()
        // With billing unreachable, the subscription check fails and shows a snackbar with a Retry
        // action instead of a dialog.
        waitFor { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        billing.reachable = true
        activity.findViewById<View>(R.id.btn_delete).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // This deletion is cancelled, yet the earlier Retry snackbar stays up and is clicked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        ShadowAlertDialog.reset()
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Retry checks again and asks before deleting, so the profile is still stored.
        assertEquals(activity.getString(R.string.payment_summary_delete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(card, billing.storedProfile)
        // The snackbar goes away once a check has passed.
        waitFor { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) == null }
        billing.reachable = false
        // The deletion itself fails while unreachable and reports the network error text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        assertEquals(activity.getString(R.string.network_error),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        // one confirmation deletes once: the Retry still up asks again before deleting a card added since
        billing.reachable = true
        ShadowAlertDialog.reset()
        activity.findViewById<View>(R.id.btn_delete).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // One confirmation deletes once: the profile is null and the call to action returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.visible(R.id.payment_method_call_to_action_root) }
        assertNull(billing.storedProfile)
        activity.findViewById<View>(R.id.add_payment_button).performClick()
        billing.storedProfile = card.copy(last4 = "6565")
        // A new card is stored before the update screen reports success, so the refetch shows it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitFor { activity.visible(R.id.payment_summary_root) }
        ShadowAlertDialog.reset()
        // The old Retry asks again before any deletion, so the new card is kept.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(activity.getString(R.string.payment_summary_delete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals("6565", billing.storedProfile?.last4)
    }

    @Test
    fun aFailedFetchShowsTheErrorViewAndItsButtonFetchesAgain() {
        billing.reachable = false
        val activity = launch()
        waitFor { activity.visible(R.id.error_view) }
        billing.reachable = true
        billing.storedProfile = card
        // The error view's button fetches again; with billing reachable, the summary replaces the
        // error view.
        activity.findViewById<View>(R.id.empty_state_view_cta_b).performClick()
        waitFor { activity.visible(R.id.payment_summary_root) && !activity.visible(R.id.error_view) }
    }

    @Test
    fun backReturnsOkAfterASuccessfulUpdateOrDeletion() {
        val activity = launch()
        waitFor { activity.visible(R.id.payment_method_call_to_action_root) }
        activity.findViewById<View>(R.id.add_payment_button).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        billing.storedProfile = card
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        waitFor { activity.visible(R.id.payment_summary_root) }
        // the update screen opened again and left without a change: the earlier update still counts
        activity.findViewById<View>(R.id.btn_update).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // a deleted method is a change too
        val deleting = launch()
        waitFor { deleting.visible(R.id.payment_summary_root) }
        deleting.findViewById<View>(R.id.btn_delete).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { deleting.visible(R.id.payment_method_call_to_action_root) }
        deleting.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(deleting).resultCode)
    }
}
