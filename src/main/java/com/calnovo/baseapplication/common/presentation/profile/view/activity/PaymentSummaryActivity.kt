/*
 * Shows the user's stored payment method and billing address, and lets them add, edit or delete
 * it, while a presenter does the fetching, deleting, navigation and analytics. onCreate injects
 * the presenter, builds the toolbar and click listeners, then asks for the profile. The presenter
 * answers through the PaymentSummaryView callbacks, which switch between the loading, summary,
 * call-to-action and error sections. The id and analytics type of the shown profile are kept in
 * fields so that later delete, retry and navigation calls can pass them back. A delete, or a
 * RESULT_OK return for request 1003, sets a flag that becomes RESULT_OK when the screen is closed
 * by back or the home button.
 */
package com.calnovo.baseapplication.common.presentation.profile.view.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.google.android.material.snackbar.Snackbar
import com.calnovo.common.presentation.view.CalnovoToolbar
import com.clean.eating.R

import com.calnovo.core.presentation.extensions.hide
import com.calnovo.core.presentation.extensions.makeSnackbar
import com.calnovo.core.presentation.extensions.show
import com.calnovo.core.presentation.base.presenter.BasePresenter
import com.calnovo.baseapplication.common.presentation.common.view.activity.BaseActivity
import app.analytics.tracker.AnalyticsTracker
import com.calnovo.base.app.presentation.common.di.component.PaymentSummaryComponent
import com.calnovo.base.app.presentation.common.di.module.PaymentSummaryModule
import com.calnovo.base.app.presentation.common.extensions.maskEmail
import com.calnovo.base.app.presentation.profile.model.PaymentProfileView
import com.calnovo.base.app.presentation.profile.presenter.PaymentSummaryPresenter
import com.calnovo.base.app.presentation.profile.presenter.PaymentSummaryView

import kotlinx.android.synthetic.main.activity_payment_summary.*

import javax.inject.Inject

/**
 * Implements PaymentSummaryView so that the presenter injected in setupComponent can drive the
 * screen. getPresenter hands that same instance to BaseActivity.
 */
class PaymentSummaryActivity : BaseActivity(), PaymentSummaryView {
    /**
     * Read only as a null guard in showDeletePaymentSnackbarWithMessage. The snackbar itself is
     * made from the activity.
     */
    private var rootView: View? = null
    private lateinit var toolbar: CalnovoToolbar
    @Inject
    lateinit var paymentPurchasePresenter: PaymentSummaryPresenter

    /**
     * Built on first use and then reused. Its only button dismisses it, so nothing is deleted from
     * this dialog.
     */
    private val renewableSubscriptionsDialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
                .setMessage(
                        String.format(
                                getString(R.string.payment_summary_auto_renewable_subscription),
                                getString(R.string.application_name)
                        )
                )
                .setPositiveButton(getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
                .create()
    }

    /**
     * The delete buttons open this dialog only when the presenter calls
     * showDeleteConfirmationDialog. Pressing the delete button first runs a subscription check.
     */
    private val deletionDialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.payment_summary_delete))
                .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                    paymentPurchasePresenter.trackDeleteCardClick(
                        R.string.an_action_dt_confirm_delete,
                        userPaymentProfileType
                    )
                    // Reads the id and type fields at click time, so it targets whichever profile
                    // was received last. The click is tracked before the delete is requested.
                    paymentPurchasePresenter.deletePaymentMethod(
                            userPaymentProfileId,
                            userPaymentProfileType
                    )
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
                .setOnCancelListener { paymentPurchasePresenter.onDeleteConfirmationCancelled() }
                .create()
    }

    /**
     * These hold -1 and an empty string until a profile arrives, and onPaymentMethodDeleted resets
     * them to those values.
     */
    private var userPaymentProfileId: Long = -1
    private var userPaymentProfileType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootView = findViewById(android.R.id.content)
        // Must run before anything reads paymentPurchasePresenter, because a lateinit field throws
        // if it is read before injection.
        setupComponent()
        // The layout must be set before setToolbar and setListeners, because both look up views
        // from it.
        setContentView(R.layout.activity_payment_summary)
        setToolbar()
        setListeners()

        paymentPurchasePresenter.fetchUserPaymentProfile()
        trackScreen()

        // Listeners read sourceScreen only when clicked, so assigning it here still reaches them.
        // Without the extra it stays "".
        if (intent.hasExtra("EXTRA_PARAM_PAYMENT_SOURCE_SCREEN")) {
            sourceScreen = intent.getStringExtra("EXTRA_PARAM_PAYMENT_SOURCE_SCREEN") ?: ""
        }
    }

    private fun setToolbar() {
        // The home button enabled here is handled in onOptionsItemSelected.
        toolbar = findViewById(R.id.toolbar)
        toolbar.setupActionBar(this)
        toolbar.setDisplayHomeAsUpEnabled(true)
        toolbar.setHomeButtonEnabled(true)
        toolbar.setToolbarTitle(getString(R.string.payment_info_title))
    }

    private fun setupComponent() {
        PaymentSummaryComponent.builder()
                .applicationComponent(applicationComponent)
                .activityModule(getActivityModule())
                .paymentSummaryModule(PaymentSummaryModule(this))
                .build()
                .inject(this)
    }

    private fun setListeners(){
        // Add both navigates and tracks, while edit only navigates. Before any profile arrives,
        // the type passed is "".
        add_payment_button?.setOnClickListener {
            paymentPurchasePresenter.navigateToUpdatePaymentInfo(
                R.string.an_action_add_payment_method,
                sourceScreen,
                userPaymentProfileType
            )
            paymentPurchasePresenter.trackClickPaymentMethod(
                R.string.an_click_add_payment_method,
                sourceScreen
            )
        }

        btn_update?.setOnClickListener {
            paymentPurchasePresenter.navigateToUpdatePaymentInfo(
                R.string.an_action_edit_payment_method,
                sourceScreen,
                userPaymentProfileType
            )
        }

        // Delete asks the presenter about auto-renewable subscriptions first. The presenter then
        // decides whether the subscription alert or the delete confirmation appears.
        btn_delete?.setOnClickListener {
            paymentPurchasePresenter.fetchAutoRenewableSubscriptions()
            paymentPurchasePresenter.trackClickPaymentMethod(
                R.string.an_click_delete_payment_method,
                sourceScreen,
                userPaymentProfileType
            )
        }

        // The empty-state button repeats the initial fetch.
        empty_state_view_cta_b?.setOnClickListener { paymentPurchasePresenter.fetchUserPaymentProfile() }
    }

    /**
     * Each expression body returns the Unit from show(), which satisfies the interface methods.
     */
    override fun showAutoRenewableSubscriptionAlert() = renewableSubscriptionsDialog.show()

    override fun showDeleteConfirmationDialog() = deletionDialog.show()

    override fun onNetworkError() = showErrorView()

    override fun onUnexpectedError() = showErrorView()

    /**
     * A null profile only hides the two sections, so field texts from an earlier profile stay as
     * they were.
     */
    override fun onPaymentProfileReceived(paymentProfileView: PaymentProfileView?) {
        // Hide the call to action and error sections
        payment_method_call_to_action_root?.hide()
        error_view?.hide()

        paymentProfileView?.let {
            userPaymentProfileId = it.id
            // A case-insensitive match on provider "PayPal" selects the PayPal layout. Any other
            // provider is shown as a credit card.
            if (it.provider.equals("PayPal", ignoreCase = true)) {
                userPaymentProfileType = getString(R.string.an_value_payment_method_type_paypal)
                setupPaypalFields(it)
            } else {
                userPaymentProfileType = getString(R.string.an_value_payment_method_type_creditcard)
                setupCreditCardFields(it)
            }
            // Billing fields are filled for both payment types.
            setupBillingInfoFields(it)
        }
    }

    override fun onDeletePaymentMethodNetworkError() =
            showDeletePaymentSnackbarWithMessage(getString(R.string.network_error))

    override fun onDeletePaymentMethodUnexpectedError() =
            showDeletePaymentSnackbarWithMessage(getString(R.string.unexpected_error))

    /**
     * Sets the result flag and clears the stored id and type, so a later retry or navigation no
     * longer refers to the deleted profile.
     */
    override fun onPaymentMethodDeleted() {
        isPaymentUpdated = true
        userPaymentProfileId = -1
        userPaymentProfileType = ""
        payment_summary_root?.hide()
        payment_method_call_to_action_root?.show()
    }

    override fun showPaymentMethodCallToAction() {
        progress_bar?.hide()
        payment_summary_root?.hide()
        payment_method_call_to_action_root?.show()
    }

    /**
     * Shows the progress bar and hides every other section.
     */
    override fun showLoading(show: Boolean) {
        progress_bar?.show()
        payment_method_call_to_action_root?.hide()
        payment_summary_root?.hide()
        error_view?.hide()
    }

    /**
     * Shows the summary without touching the error or call-to-action sections, which showLoading
     * has already hidden.
     */
    override fun hideLoading() {
        progress_bar?.hide()
        payment_summary_root?.show()
    }

    /**
     * Shows the view which has error view id
     */
    private fun showErrorView() {
        payment_method_call_to_action_root?.hide()
        payment_summary_root?.hide()
        error_view?.show()
    }

    /**
     * Helper method to setup billing fields
     */
    private fun setupBillingInfoFields(paymentProfileView: PaymentProfileView) {
        tv_address?.text = paymentProfileView.address
        tv_city?.text = paymentProfileView.city
        tv_state?.text = paymentProfileView.provinceCode
        tv_country?.text = paymentProfileView.countryCode
    }

    /**
     * Helper method to setup credit card payment fields
     */
    private fun setupCreditCardFields(paymentProfileView: PaymentProfileView) {
        // The second row holds the card number and is hidden again for PayPal.
        second_row?.show()
        tv_payment_method?.text = String.format(
                getString(R.string.payment_summary_credit_card),
                paymentProfileView.provider
        )
        tv_first_row_label?.text = getString(R.string.payment_summary_card_holder)
        // Joins first and last name with one space.
        tv_first_row_item.text = "${paymentProfileView.firstName} ${paymentProfileView.lastName}"
        tv_second_row_label.text = getString(R.string.payment_summary_card_number)
        // When last4 is exactly "0000", the fixed mask string is shown. Otherwise last4 is
        // formatted into the card mask, so "1234" fills its placeholder.
        if ("0000" == paymentProfileView.last4) {
            tv_second_row_item?.text = getString(R.string.payment_summary_credit_all_card_mask)
        } else {
            tv_second_row_item?.text = String.format(
                    getString(R.string.payment_summary_credit_card_mask),
                    paymentProfileView.last4
            )
        }
    }

    /**
     * Helper method to setup paypal payment method fields
     */
    private fun setupPaypalFields(paymentProfileView: PaymentProfileView) {
        // PayPal uses only the first row, which holds the email.
        second_row?.hide()
        tv_payment_method?.text = getString(R.string.payment_info_paypal)
        tv_first_row_label?.text = getString(R.string.payment_summary_email_address)
        // A null email leaves the first row item with its previous text.
        paymentProfileView.emailPaypal?.let {
            tv_first_row_item?.text = it.maskEmail()
        }
    }

    /**
     * Helper method to display a snackbar with a retry action when deleting the payment method fails
     *
     * @param message The error message to be displayed
     */
    private fun showDeletePaymentSnackbarWithMessage(message: String) {
        rootView?.let {
            // LENGTH_INDEFINITE keeps the snackbar visible until the user acts or it is replaced.
            // Retry resends the delete with the id and type current at tap time.
            makeSnackbar(this, message, Snackbar.LENGTH_INDEFINITE, resources.getInteger(R.integer.snackbar_max_lines))?.apply {
                setAction(
                    getString(R.string.retry),
                    {
                        paymentPurchasePresenter.deletePaymentMethod(
                            userPaymentProfileId,
                            userPaymentProfileType
                        )
                    }
                )
            }?.show()
        }
    }

    /**
     * Set by a delete or by a successful return from request 1003, and read only by
     * returnIfPaymentUpdated.
     */
    private var isPaymentUpdated = false
    /**
     * Passed to navigation and click tracking. It stays "" unless the intent carries
     * EXTRA_PARAM_PAYMENT_SOURCE_SCREEN.
     */
    private var sourceScreen: String = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1003 with RESULT_OK counts as an update. Any other result keeps the flag,
        // so an earlier success is still reported.
        isPaymentUpdated = if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            // Re-fetches so the summary reflects the payment method saved on the other screen.
            paymentPurchasePresenter.fetchUserPaymentProfile()
            true
        } else {
            isPaymentUpdated
        }
    }

    override fun onBackPressed() {
        // The result must be set before super.onBackPressed, which finishes the activity.
        returnIfPaymentUpdated()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Sets the result and closes the screen, as back does. This method does not call super for it.
        return if (item?.itemId == android.R.id.home) {
            returnIfPaymentUpdated()
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reports RESULT_OK only if the flag was set at some point while this screen was open,
     * otherwise RESULT_CANCELED.
     */
    private fun returnIfPaymentUpdated() {
        if (isPaymentUpdated) {
            this.setResult(Activity.RESULT_OK)
        } else {
            this.setResult(Activity.RESULT_CANCELED)
        }

    }

    /**
     * Tracks the screen with the two fixed analytics names from resources.
     */
    fun trackScreen(vararg params: String) {
        AnalyticsTracker.trackScreen(
                getString(R.string.an_more),
                getString(R.string.an_payment_info)
        )
    }

    /**
     * Returns the injected presenter to BaseActivity. Calling this before setupComponent would
     * throw, because the field is lateinit.
     */
    override fun getPresenter(): BasePresenter {
        return paymentPurchasePresenter
    }

}
