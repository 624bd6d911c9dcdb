/*
 * Builds the rows of an about screen and wires each row's click to analytics tracking followed by
 * navigation. The link rows are created once, at construction, with click lambdas that call a
 * tracking helper and then the navigator. getItems decides on each call which link rows appear,
 * based on which configuration URLs are non-empty. The version row shares the clicksOnVersion
 * counter with its click lambda and uses it to switch test mode in the settings.
 */
package app.profile.presenter

import android.util.SparseArray
import app.analytics.repository.AnalyticsRepository as CalnovoAnalyticsRepository
import app.magazine.profile.interactor.AuthenticationTrackingInteractor
import app.magazine.profile.interactor.SettingsInteractor
import app.navigation.AppNavigator
import app.profile.presenter.BasePresenter
import app.profile.view.AboutAppVersionItem
import app.profile.view.AboutLinkItem
import app.profile.view.ProfileItem
import app.profile.view.AboutVersionView
import app.profile.view.ProfileView
import app.common.coroutines.CoroutineDispatchers
import app.lib.config.domain.repository.ConfigurationRepository
import app.domain.repository.resources.ResourcesRepository
import com.clean.eating.R

class AboutPresenter(
    view: ProfileView,
    private val configurationRepository: ConfigurationRepository,
    private val resourcesRepository: ResourcesRepository,
    private val calnovoAnalyticsRepository: CalnovoAnalyticsRepository,
    private val settingsInteractor: SettingsInteractor,
    private val authenticationTrackingInteractor: AuthenticationTrackingInteractor,
    private val appNavigator: AppNavigator,
    private val coroutineDispatchers: CoroutineDispatchers
) : BasePresenter(view, appNavigator, configurationRepository, settingsInteractor, calnovoAnalyticsRepository, coroutineDispatchers) {

    override val screenId = R.string.an_screen_about

    //Counts the clicks on the version used to toggle the test mode
    private var clicksOnVersion = 0

    /**
     * The title is resolved once at construction, but the URL is read from
     * configurationRepository.termsUrl each time the row is clicked.
     */
    private val termsAndConditions: ProfileItem = AboutLinkItem(
        title = resourcesRepository.getString(R.string.profile_about_terms_of_service)
    ) {
        trackOpenTermsOfServiceEvent(resourcesRepository.getString(R.string.an_value_payment_info_source_screen_settings))
        appNavigator.navigateToTermsOfService(
                R.string.profile_about_terms_of_service,
                configurationRepository.termsUrl
        )
    }

    private val privacyPolicy: ProfileItem = AboutLinkItem(
        title = resourcesRepository.getString(R.string.profile_about_privacy_policy)
    ) {
        trackOpenPrivacyPolicyEvent(resourcesRepository.getString(R.string.an_value_payment_info_source_screen_settings))
        appNavigator.navigateToPrivacyPolicy(
                R.string.profile_about_privacy_policy,
                configurationRepository.privacyPolicyUrl
        )
    }

    private val thirdParty: ProfileItem = AboutLinkItem(
        title = resourcesRepository.getString(R.string.profile_about_third_party_libraries)
    ) {
        trackOpenThirdPartiesLibrariesEvent()
        appNavigator.navigateToThirdPartyLibraries()
    }

    /**
     * The title comes from configuration, while the link uses fixed resource ids; ccpaUrl only
     * decides whether getItems shows this row.
     */
    private val ccpa: ProfileItem = AboutLinkItem(
        title = configurationRepository.ccpaTitle
    ) {
        calnovoAnalyticsRepository.trackClick(R.string.an_click_ccpa)
        appNavigator.navigateToCCPA(R.string.ccpa_title, R.string.ccpa_url)
    }

    private val doNotSellMyData: ProfileItem = AboutLinkItem(
        title = configurationRepository.doNotSellTitle
    ) {
        calnovoAnalyticsRepository.trackClick(R.string.an_click_do_not_sell_data)
        appNavigator.navigateToDoNotSellMyData(R.string.do_not_sell_data_title, R.string.do_not_sell_data_url)
    }

    /**
     * The version comes from the view only if the view implements AboutVersionView; otherwise it
     * is an empty string.
     */
    private val appVersion: ProfileItem = AboutAppVersionItem(
        version = (view as? AboutVersionView)?.getVersion() ?: "",
        appName = "${resourcesRepository.getString(R.string.powered_by_calnovo_pro)} v1.43.1"
    ) {
        //After 10 counted clicks on the version, the next click toggles the test mode
        if (clicksOnVersion == 10) {
            // The flip depends on the current setting, so repeated rounds of eleven clicks
            // alternate between enabling and disabling test mode.
            if (!settingsInteractor.isTestModeEnabled()) {
                settingsInteractor.enableTestMode()
                (view as? AboutVersionView)?.showTestModeEnabled()
            } else {
                settingsInteractor.disableTestMode()
                (view as? AboutVersionView)?.showTestModeDisabled()
            }
            clicksOnVersion = 0
        } else {
            clicksOnVersion++
        }
    }


    /**
     * These checks treat any non-empty URL as configured and are re-read on every getItems call.
     */
    private fun hasCustomTermsOfServiceUrl() = configurationRepository.termsAndConditionsUrl.isNotEmpty()

    private fun hasCustomPrivacyPolicyUrl() = configurationRepository.customPrivacyPolicyUrl.isNotEmpty()

    private fun hasCCPA() = configurationRepository.ccpaUrl.isNotEmpty()

    private fun hasDoNotSellMyData() = configurationRepository.doNotSellUrl.isNotEmpty()

    /**
     * Track open privacy policy's screen
     */
    private fun trackOpenPrivacyPolicyEvent(sourceScreen: String) {
        // The SparseArray is keyed by the string resource id of the parameter name.
        val params = SparseArray<String>()
        params.put(R.string.an_param_source_screen, sourceScreen)
        calnovoAnalyticsRepository.trackClick(
                R.string.an_click_privacy_policy,
                params
        )
    }

    /**
     * Track open terms of service's screen
     */
    private fun trackOpenTermsOfServiceEvent(sourceScreen: String) {
        val params = SparseArray<String>()
        params.put(R.string.an_param_source_screen, sourceScreen)
        // Terms clicks are tracked through the authentication tracking interactor, not through the
        // analytics repository like the other rows.
        authenticationTrackingInteractor.trackClickOnConditionsLink(
                R.string.an_click_terms_and_conditions,
                params
        )
    }

    /**
     * Track open third parties libraries' licenses
     */
    private fun trackOpenThirdPartiesLibrariesEvent() {
        calnovoAnalyticsRepository.trackClick(R.string.an_click_third_parties_licenses)

    }

    /**
     * Returns a new list on each call but reuses the same row instances. Third-party and version
     * rows always appear, in that order around the optional CCPA and do-not-sell rows.
     */
    override suspend fun getItems(): List<ProfileItem> {
        val items = ArrayList<ProfileItem>()
        // If at least one custom URL is set, only the configured rows are shown. For example, with
        // only a privacy URL the list starts privacyPolicy, thirdParty. If neither is set, both
        // default rows are shown.
        if (hasCustomTermsOfServiceUrl() || hasCustomPrivacyPolicyUrl()) {
            if (hasCustomTermsOfServiceUrl())
                items.add(termsAndConditions)
            if (hasCustomPrivacyPolicyUrl())
                items.add(privacyPolicy)
        } else {
            items.add(termsAndConditions)
            items.add(privacyPolicy)
        }
        items.add(thirdParty)
        if (hasCCPA()) {
            items.add(ccpa)
        }
        if (hasDoNotSellMyData()) {
            items.add(doNotSellMyData)
        }
        items.add(appVersion)
        return items
    }
}
