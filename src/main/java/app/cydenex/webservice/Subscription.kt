package app.cydenex.webservice

import app.ui.model.PromotionType

/**
 * A subscription offer: its product, its prices (each may carry a coupon) and its promotion.
 */
data class Subscription(val product: Product, val prices: List<Price>?, val promotionType: PromotionType?) {
    data class Product(val name: String, val type: Int, val credits: Int?)
    data class Price(val amount: Double, val couponDto: Coupon?)
    data class Coupon(val campaignCode: String?)
}
