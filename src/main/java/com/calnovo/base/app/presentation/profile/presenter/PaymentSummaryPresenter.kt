package com.calnovo.base.app.presentation.profile.presenter

import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import app.analytics.repository.AnalyticsRepository
import app.common.coroutines.CoroutineDispatchers
import billing.BillingClient
import billing.UpdatePaymentInfoActivity
import com.calnovo.base.app.presentation.profile.model.PaymentProfileView
import com.calnovo.core.presentation.base.presenter.BasePresenter
import com.clean.eating.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The user's payment method from the billing service: show, delete, and open its update screen.
 */
class PaymentSummaryPresenter(
    private val view: PaymentSummaryView,
    private val activity: Activity,
    private val billingClient: BillingClient,
    private val analyticsRepository: AnalyticsRepository,
    private val coroutineDispatchers: CoroutineDispatchers
) : BasePresenter {

    /** Set once the check before deleting found no auto-renewable subscription, until the deletion runs or the user cancels it. */
    private var deletionAllowed = false

    private fun launch(block: suspend CoroutineScope.() -> Unit) = CoroutineScope(coroutineDispatchers.main()).launch(block = block)

    fun fetchUserPaymentProfile() = launch {
        view.showLoading(true)
        try {
            val profile = withContext(coroutineDispatchers.io()) { billingClient.getPaymentProfile() }
            if (profile == null) {
                view.showPaymentMethodCallToAction()
            } else {
                view.hideLoading()
                view.onPaymentProfileReceived(with(profile) {
                    PaymentProfileView(id, provider, firstName, lastName, last4, email, address, city, provinceCode, countryCode)
                })
            }
        } catch (e: IOException) {
            view.hideLoading()
            view.onNetworkError()
        } catch (e: Exception) {
            view.hideLoading()
            view.onUnexpectedError()
        }
    }

    /** With auto-renewable subscriptions the method cannot go: the user is told; else asked to confirm. */
    fun fetchAutoRenewableSubscriptions() = launch {
        deletionAllowed = false
        try {
            val subscriptions = withContext(coroutineDispatchers.io()) { billingClient.getAutoRenewableSubscriptions() }
            deletionAllowed = subscriptions.isEmpty()
            if (subscriptions.isEmpty()) view.showDeleteConfirmationDialog() else view.showAutoRenewableSubscriptionAlert()
        } catch (e: IOException) {
            view.onDeletePaymentMethodNetworkError()
        }
    }

    fun onDeleteConfirmationCancelled() {
        deletionAllowed = false
    }

    /** One confirmation deletes once: any other call (the error's Retry asks to delete) checks again, and so asks again. */
    fun deletePaymentMethod(id: Long, paymentType: String) = if (!deletionAllowed) fetchAutoRenewableSubscriptions() else launch {
        deletionAllowed = false
        try {
            withContext(coroutineDispatchers.io()) { billingClient.deletePaymentProfile(id) }
            view.onPaymentMethodDeleted()
        } catch (e: IOException) {
            view.onDeletePaymentMethodNetworkError()
        } catch (e: Exception) {
            view.onDeletePaymentMethodUnexpectedError()
        }
    }

    private fun params(sourceScreen: String?, paymentType: String) = SparseArray<String>().apply {
        sourceScreen?.let { put(R.string.an_param_source_screen, it) }
        if (paymentType.isNotEmpty()) put(R.string.an_param_payment_method_type, paymentType)
    }

    fun trackDeleteCardClick(actionResId: Int, paymentType: String) =
        analyticsRepository.trackClick(actionResId, params(null, paymentType))

    fun trackClickPaymentMethod(clickResId: Int, sourceScreen: String, paymentType: String = "") =
        analyticsRepository.trackClick(clickResId, params(sourceScreen, paymentType))

    /** Opens the billing service's screen for adding or changing the method; it answers request 1003. */
    fun navigateToUpdatePaymentInfo(actionResId: Int, sourceScreen: String, paymentType: String) {
        analyticsRepository.trackClick(actionResId, params(sourceScreen, paymentType))
        activity.startActivityForResult(Intent(activity, UpdatePaymentInfoActivity::class.java), 1003)
    }
}
