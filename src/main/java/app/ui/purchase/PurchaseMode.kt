/*
 * Three purchase modes: single issue, subscription or access bundle.
 */
package app.ui.purchase

enum class PurchaseMode {
    SINGLE_ISSUE,
    SUBSCRIPTION,
    ACCESS_BUNDLE
}
