package com.calnovo.base.app.presentation.profile.model

/**
 * The stored payment method as the payment summary shows it.
 */
data class PaymentProfileView(
    val id: Long,
    val provider: String,
    val firstName: String?,
    val lastName: String?,
    val last4: String?,
    val emailPaypal: String?,
    val address: String?,
    val city: String?,
    val provinceCode: String?,
    val countryCode: String?
)
