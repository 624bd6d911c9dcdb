/*
 * Three promotion kinds: free, single payment or recurrent payment.
 */
package app.ui.model

enum class PromotionType {
    FreePromotionType,
    SinglePaymentPromotionType,
    RecurrentPaymentPromotionType
}
