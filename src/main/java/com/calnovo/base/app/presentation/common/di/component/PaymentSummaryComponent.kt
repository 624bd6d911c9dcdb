/*
 * Works as a hand-written component. Its builder collects the application component and both
 * modules, and inject builds a payment summary presenter and stores it on the activity.
 */
package com.calnovo.base.app.presentation.common.di.component

import app.di.ApplicationComponent
import com.calnovo.base.app.presentation.common.di.module.ActivityModule
import com.calnovo.base.app.presentation.common.di.module.PaymentSummaryModule
import com.calnovo.baseapplication.common.presentation.profile.view.activity.PaymentSummaryActivity

/**
 * Gives the payment summary screen its presenter.
 */
class PaymentSummaryComponent private constructor(
    private val applicationComponent: ApplicationComponent,
    private val activityModule: ActivityModule,
    private val paymentSummaryModule: PaymentSummaryModule
) {
    fun inject(activity: PaymentSummaryActivity) {
        // Builds a new presenter on each call, bound to the activity module's activity.
        activity.paymentPurchasePresenter = paymentSummaryModule.providePaymentSummaryPresenter(applicationComponent, activityModule)
    }

    /**
     * Each setter returns the builder, so calls chain.
     */
    class Builder {
        private lateinit var applicationComponent: ApplicationComponent
        private lateinit var activityModule: ActivityModule
        private lateinit var paymentSummaryModule: PaymentSummaryModule

        fun applicationComponent(component: ApplicationComponent) = apply { applicationComponent = component }
        fun activityModule(module: ActivityModule) = apply { activityModule = module }
        fun paymentSummaryModule(module: PaymentSummaryModule) = apply { paymentSummaryModule = module }
        /**
         * All three setters must run first, because an unset lateinit field throws
         * UninitializedPropertyAccessException here.
         */
        fun build() = PaymentSummaryComponent(applicationComponent, activityModule, paymentSummaryModule)
    }

    companion object {
        fun builder() = Builder()
    }
}
