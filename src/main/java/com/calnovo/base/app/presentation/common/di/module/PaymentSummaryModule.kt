/*
 * Makes the payment summary presenter from the view kept here, the activity module's activity, and
 * the application component's billing client, analytics and dispatchers.
 */
package com.calnovo.base.app.presentation.common.di.module

import app.di.ApplicationComponent
import com.calnovo.base.app.presentation.profile.presenter.PaymentSummaryPresenter
import com.calnovo.base.app.presentation.profile.presenter.PaymentSummaryView

class PaymentSummaryModule(private val view: PaymentSummaryView) {
    fun providePaymentSummaryPresenter(applicationComponent: ApplicationComponent, activityModule: ActivityModule) =
        PaymentSummaryPresenter(view, activityModule.activity, applicationComponent.billingClient,
            applicationComponent.analyticsRepository, applicationComponent.coroutineDispatchers)
}
