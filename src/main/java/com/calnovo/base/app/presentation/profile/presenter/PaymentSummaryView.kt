/*
 * Callbacks from PaymentSummaryPresenter: the profile shown or missing, deletion confirmation,
 * alert and outcome, errors, and loading state.
 */
package com.calnovo.base.app.presentation.profile.presenter

import com.calnovo.base.app.presentation.profile.model.PaymentProfileView

interface PaymentSummaryView {
    fun showAutoRenewableSubscriptionAlert()
    fun showDeleteConfirmationDialog()
    fun onNetworkError()
    fun onUnexpectedError()
    fun onPaymentProfileReceived(paymentProfileView: PaymentProfileView?)
    fun onDeletePaymentMethodNetworkError()
    fun onDeletePaymentMethodUnexpectedError()
    fun onPaymentMethodDeleted()
    fun showPaymentMethodCallToAction()
    fun showLoading(show: Boolean)
    fun hideLoading()
}
