/*
 * Shows a download preferences screen made of a section title and one toggle for downloading over
 * cellular data. Each toggle change is passed straight to
 * PreferencesInteractor.saveDownloadUsingCellular with the new state. Both items are built once,
 * in the constructor, and are reused on every getItems call.
 */
package app.profile.presenter

import app.analytics.repository.AnalyticsRepository as CalnovoAnalyticsRepository
import app.lib.config.domain.repository.ConfigurationRepository
import app.common.coroutines.CoroutineDispatchers
import app.magazine.profile.interactor.PreferencesInteractor
import app.magazine.profile.interactor.SettingsInteractor
import app.navigation.AppNavigator
import app.profile.view.ProfileItem
import app.profile.view.ProfileView
import app.profile.view.SectionTitleItem
import app.profile.view.ToggleItem
import app.domain.repository.resources.ResourcesRepository
import com.clean.eating.R

/**
 * Only preferencesInteractor is kept as a property, and the other arguments are passed on to
 * BasePresenter by name.
 */
class DownloadPreferencesPresenter(
    view: ProfileView,
    resourcesRepository: ResourcesRepository,
    configurationRepository: ConfigurationRepository,
    settingsInteractor: SettingsInteractor,
    calnovoAnalyticsRepository: CalnovoAnalyticsRepository,
    appNavigator: AppNavigator,
    private val preferencesInteractor: PreferencesInteractor,
    coroutineDispatchers: CoroutineDispatchers
) : BasePresenter(
    view = view,
    appNavigator = appNavigator,
    configurationRepository = configurationRepository,
    settingsInteractor = settingsInteractor,
    calnovoAnalyticsRepository = calnovoAnalyticsRepository,
    coroutineDispatchers = coroutineDispatchers
) {
    override val screenId: Int? = R.string.an_screen_download_preferences
    /**
     * The title string is looked up once, at construction.
     */
    private val titleSection = SectionTitleItem(resourcesRepository.getString(R.string.profile_preferences_download))
    /**
     * This toggle reads and saves the cellular-download preference. isEnabled is read once, at
     * construction, so the toggle's starting state misses changes made elsewhere while this
     * presenter lives.
     */
    private val downloadUsingCellular = ToggleItem(
        title = resourcesRepository.getString(R.string.profile_preferences_download_mobile_data_title),
        description = resourcesRepository.getString(R.string.profile_preferences_download_mobile_data_description),
        onStateChanged = { preferencesInteractor.saveDownloadUsingCellular(it) },
        isEnabled = preferencesInteractor.getDownloadUsingCellular()
    )

    /**
     * Returns the same two instances on every call, title first and toggle second, so a refresh
     * does not rebuild the toggle.
     */
    override suspend fun getItems(): List<ProfileItem> {
        return listOf(titleSection, downloadUsingCellular)
    }
}
