/*
 * Builds the rows of the profile screen and wires each row's tap to click tracking and navigation.
 * The view gets rows from getItems, which checks login state and payment configuration on every
 * call to choose the first two rows. The sign-in, payment, restore, support and about rows are
 * lazy, so each is built once and then reused. The account and store rows are rebuilt on each call
 * so their title, subtitle and icon follow current data. Row actions use the inherited trackClick
 * and navigateToScreen helpers or call AppNavigator directly.
 */
package app.profile.presenter

import app.analytics.repository.AnalyticsRepository
import app.common.coroutines.CoroutineDispatchers
import app.lib.config.domain.repository.ConfigurationRepository
import app.domain.repository.resources.ResourcesRepository
import app.domain.repository.user.UserManagerRepository
import app.magazine.profile.data.regions.RegionsRepository
import app.magazine.profile.interactor.NewsstandsInteractor
import app.magazine.profile.interactor.SettingsInteractor
import app.navigation.AppNavigator
import app.profile.view.AboutLinkItem
import app.profile.view.ProfileItem
import app.profile.view.ProfileItemIcon
import app.profile.view.ProfileScreenPresenter
import app.profile.view.ProfileView
import app.profile.view.navigation.ProfileDestination
import com.clean.eating.R

/**
 * Constructor parameters without val, such as view, settingsInteractor and coroutineDispatchers,
 * are only passed on to BasePresenter and are not kept here.
 */
internal class ProfilePresenter(
    view: ProfileView,
    private val resourcesRepository: ResourcesRepository,
    private val userRepository: UserManagerRepository,
    private val newsstandsInteractor: NewsstandsInteractor,
    private val configurationRepository: ConfigurationRepository,
    settingsInteractor: SettingsInteractor,
    private val calnovoAnalyticsRepository: AnalyticsRepository,
    private val appNavigator: AppNavigator,
    private val regionsRepository: RegionsRepository,
    coroutineDispatchers: CoroutineDispatchers
) : BasePresenter(
    view,
    appNavigator,
    configurationRepository,
    settingsInteractor,
    calnovoAnalyticsRepository,
    coroutineDispatchers
), ProfileScreenPresenter {

    override val screenId: Int? = null

    /**
     * The title is read from resources on first access, which happens in getItems for a logged-out
     * user. The action reads its strings again on each tap.
     */
    private val signInItem: ProfileItem by lazy {
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_signin),
            icon = ProfileItemIcon.IconResource(R.drawable.ic_account),
            action = {
                appNavigator.navigateToSignInForResult(
                    message = resourcesRepository.getString(R.string.start_reading),
                    source = resourcesRepository.getString(R.string.an_value_payment_info_source_screen_settings)
                )
            }
        )
    }

    private val paymentProfileItem: ProfileItem by lazy {
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_paymentinformation),
            icon = ProfileItemIcon.IconResource(R.drawable.ic_subscriptions),
            action = {
                appNavigator.navigateToPaymentSummary(
                    source = resourcesRepository.getString(R.string.an_value_payment_info_source_screen_settings)
                )
            }
        )
    }

    /**
     * This row is chosen only when Google in-app purchase is the sole payment option, so a
     * logged-out user can reach it as well.
     */
    private val restorePurchasesItem: ProfileItem by lazy {
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_restore_purchases),
            icon = ProfileItemIcon.IconResource(R.drawable.ic_restore_purchases),
            action = {
                trackClick(R.string.an_click_restore_purchases)
                if (userRepository.isUserLogged()) {
                    appNavigator.navigateToRestorePurchases()
                } else {
                    appNavigator.navigateToSignInForResult(
                        message = resourcesRepository.getString(R.string.start_reading),
                        source = resourcesRepository.getString(R.string.an_value_payment_info_source_screen_settings)
                    )
                }
            }
        )
    }

    private val supportItem: ProfileItem by lazy {
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_support),
            icon = ProfileItemIcon.IconResource(R.drawable.ic_help),
            action = {
                trackClick(R.string.an_click_support)
                navigateToScreen(
                    title = resourcesRepository.getString(R.string.profile_support),
                    destination = ProfileDestination.SUPPORT
                )
            }
        )
    }

    private val aboutItem: ProfileItem by lazy {
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_about),
            icon = ProfileItemIcon.IconResource(R.drawable.ic_info),
            action = {
                trackClick(R.string.an_click_about)
                navigateToScreen(
                    title = resourcesRepository.getString(R.string.profile_about),
                    destination = ProfileDestination.ABOUT
                )
            }
        )
    }

    // Splits a locale such as "en_US" into (country code, language code); empty strings without "_".
    private fun getCountryAndLanguageCodeFromLocale(locale: String): Pair<String, String> {
        // A locale without "_" returns two empty strings, and regionsRepository then receives
        // empty codes.
        var languageCode = ""
        var countryCode = ""
        if (locale.contains("_")) {
            // "en_US" splits to ["en", "US"]. Parts after the second, as in "a_b_c", are ignored.
            val languageAndCountry = locale.split("_".toRegex()).toTypedArray()
            languageCode = languageAndCountry[0]
            countryCode = languageAndCountry[1]
        }
        // The country comes first. getCydenexIcon relies on this order when it destructures the
        // pair.
        return countryCode to languageCode
    }

    /**
     * True only when Google IAP is on and both Braintree and PayPal are off.
     */
    private fun isOnlyGoogleIapSupported() = configurationRepository.supportsGoogleIap
            && !configurationRepository.isBraintreeSupported
            && !configurationRepository.isPaypalSupported

    /**
     * The list always has five entries. The second is null when no payment row applies, and the
     * last is null when multi-cydenex is off.
     */
    override suspend fun getItems(): List<ProfileItem?> {
        val isUserLogged = userRepository.isUserLogged()
        return listOf(
            if (isUserLogged) userProfileItem() else signInItem,
            when {
                // Logged in, and not Google-only, gives the payment row. Google-only gives the
                // restore row whatever the login state. Logged out, and not Google-only, gives
                // null.
                isUserLogged && !isOnlyGoogleIapSupported() -> paymentProfileItem
                isOnlyGoogleIapSupported() -> restorePurchasesItem
                else -> null
            },
            supportItem,
            aboutItem,
            getStoreItem()
        )
    }

    private suspend fun getCydenexIcon(): ProfileItemIcon {
        // The current cydenex's localeCode, for example "de_AT", gives countryCode "AT" and
        // languageCode "de" for the flag lookup.
        val (countryCode, languageCode) = newsstandsInteractor.getCurrentCydenex()
            .let { getCountryAndLanguageCodeFromLocale(it.localeCode) }
        val countryIconResource = regionsRepository.getCountryIcon(countryCode, languageCode)

        return ProfileItemIcon.CountryIcon(countryIconResource)
    }

    private suspend fun getCydenexName() = newsstandsInteractor.getCurrentCydenex().name

    /**
     * Rebuilt on every call, unlike the lazy items, so the subtitle and icon follow the current
     * cydenex. The cydenex is fetched twice, once for the name and once for the icon.
     */
    private suspend fun getStoreItem(): ProfileItem? = if (!configurationRepository.hasMultiCydenex) null else {
        // If hasMultiCydenex is false, this row is null.
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_store),
            subTitle = getCydenexName(),
            icon = getCydenexIcon(),
            action = {
                trackClick(R.string.an_click_international_stores)
                appNavigator.navigateToInternationalStore()
            }

        )
    }

    /**
     * Users with a social account see the generic account label; all other users see their email
     * address as the title.
     */
    private suspend fun getUserProfileItemTitle(): String =
        if (hasSocialAccount()) resourcesRepository.getString(R.string.profile_account) else getEmail()

    /**
     * Built again on each getItems call, so a changed email or social-account state shows on the
     * next refresh.
     */
    private suspend fun userProfileItem(): ProfileItem = AboutLinkItem(
        title = getUserProfileItemTitle(),
        icon = ProfileItemIcon.IconResource(R.drawable.ic_account),
        action = {
            trackClick(R.string.an_click_user_profile)
            navigateToScreen(
                title = resourcesRepository.getString(R.string.profile_account),
                destination = ProfileDestination.ACCOUNT
            )
        }
    )

    /**
     * Preferences is reached through this separate callback, not through a row returned by
     * getItems, but it uses the same track-then-navigate order as the rows.
     */
    override fun onPreferencesClicked() {
        trackClick(R.string.an_click_preferences)
        navigateToScreen(
            title = resourcesRepository.getString(R.string.profile_preferences),
            destination = ProfileDestination.PREFERENCES
        )
    }

    /**
     * Nothing in this class calls this method, so the screen view is recorded only when a caller
     * invokes it.
     */
    fun trackProfileScreenEvent() {
        calnovoAnalyticsRepository.trackScreen(R.string.an_screen_profile, R.string.an_more)
    }
}
