// Stand-in for the billing service that keeps a user's payment method and subscriptions (not rebuilt here).
// It answers as for an unpaid user: no stored payment method, no auto-renewable subscriptions; deleting drops
// what it holds. Only test code gives it a profile or subscriptions, or takes it offline.
package billing

import java.io.IOException

class BillingClient {
    /** A card (provider "Visa", ...) or PayPal (provider "PayPal", email) method with its billing address. */
    data class PaymentProfile(
        val id: Long, val provider: String, val firstName: String?, val lastName: String?, val last4: String?, val email: String?,
        val address: String?, val city: String?, val provinceCode: String?, val countryCode: String?
    )

    var storedProfile: PaymentProfile? = null
    var subscriptions: List<String> = emptyList()
    var reachable = true

    private fun check() {
        if (!reachable) throw IOException("Billing service unreachable")
    }

    fun getPaymentProfile(): PaymentProfile? = storedProfile.also { check() }

    fun getAutoRenewableSubscriptions(): List<String> = subscriptions.also { check() }

    /** The purchases the store would give back: the subscriptions it holds. */
    fun restorePurchases(): List<String> = subscriptions.also { check() }

    fun deletePaymentProfile(id: Long) {
        check()
        if (storedProfile?.id == id) storedProfile = null
    }
}
