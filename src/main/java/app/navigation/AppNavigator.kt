/*
 * Declares the profile screens' navigation: web pages, sign-in and payment for a result, restoring
 * purchases, picking a store and opening profile sub-screens. ActivityAppNavigator implements it
 * for an activity.
 */
package app.navigation

import app.profile.view.navigation.ProfileDestination

/**
 * Opens the app's screens from the profile screens.
 */
interface AppNavigator : ScreenCloser {
    fun navigateToTermsOfService(titleResId: Int, url: String)
    fun navigateToPrivacyPolicy(titleResId: Int, url: String)
    fun navigateToThirdPartyLibraries()
    fun navigateToCCPA(titleResId: Int, urlResId: Int)
    fun navigateToDoNotSellMyData(titleResId: Int, urlResId: Int)
    fun navigateToChangePassword()
    fun navigateToSignInForResult(message: String, source: String)
    fun navigateToPaymentSummary(source: String)
    fun navigateToRestorePurchases()
    fun navigateToInternationalStore()
    fun navigateToProfileScreen(title: String, destination: ProfileDestination)
}
