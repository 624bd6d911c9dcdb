package app.profile.presenter

import android.util.SparseArray
import app.analytics.repository.AnalyticsRepository
import app.common.coroutines.CoroutineDispatchers
import app.lib.config.domain.repository.ConfigurationRepository
import app.magazine.profile.interactor.SettingsInteractor
import app.navigation.AppNavigator
import app.profile.view.ProfileItem
import app.profile.view.ProfileView
import app.profile.view.navigation.ProfileDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A profile screen's presenter: its rows, its clicks, its navigation. The collaborators are kept
 * private under their own names so that each screen may keep its own.
 */
abstract class BasePresenter(
    protected val view: ProfileView,
    appNavigator: AppNavigator,
    configurationRepository: ConfigurationRepository,
    settingsInteractor: SettingsInteractor,
    calnovoAnalyticsRepository: AnalyticsRepository,
    coroutineDispatchers: CoroutineDispatchers
) {
    private val navigator = appNavigator
    private val settings = settingsInteractor
    private val analytics = calnovoAnalyticsRepository

    /** The screen's analytics name (a string resource), if it has one. */
    abstract val screenId: Int?

    /** The rows in screen order; a null row is not shown. */
    abstract suspend fun getItems(): List<ProfileItem?>

    fun trackClick(resId: Int) = analytics.trackClick(resId, SparseArray<String>())

    fun navigateToScreen(title: String, destination: ProfileDestination) = navigator.navigateToProfileScreen(title, destination)

    suspend fun hasSocialAccount() = settings.hasSocialAccount()

    suspend fun getEmail() = settings.getEmail()

    /** runAsync off the main thread, then runSuccess or runFailure on it. */
    fun <T> runTask(runAsync: suspend () -> T, runSuccess: (T) -> Unit, runFailure: (Throwable) -> Unit,
                    coroutineDispatchers: CoroutineDispatchers) {
        CoroutineScope(coroutineDispatchers.main()).launch {
            val result = try {
                withContext(coroutineDispatchers.io()) { runAsync() }
            } catch (e: Exception) {
                runFailure(e)
                return@launch
            }
            runSuccess(result)
        }
    }
}
