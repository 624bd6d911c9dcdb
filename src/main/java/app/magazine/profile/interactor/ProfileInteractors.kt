/*
 * Thin interactors, each over one or two stores. SettingsInteractorImpl reads and writes the
 * shared user preferences under its own keys and asks the user repository whether the account is
 * social. UserProfileInteractorImpl signs out through that repository and reports one
 * configuration flag, and the other two forward to the local store and to analytics. None keeps
 * state of its own, so several instances would agree.
 */
package app.magazine.profile.interactor

import android.content.SharedPreferences
import android.util.SparseArray
import app.analytics.repository.AnalyticsRepository
import app.cydenex.base.common.domain.model.Cydenex
import app.domain.repository.user.UserManagerRepository
import app.domain.repository.user.UserType
import app.lib.config.domain.repository.ConfigurationRepository
import app.magazine.profile.repository.NewsstandsDatabaseRepository
import common.preferences.PreferenceUtils

/** The app's settings for the signed-in user: test mode, the account's e-mail and kind. */
interface SettingsInteractor {
    fun isTestModeEnabled(): Boolean
    fun enableTestMode()
    fun disableTestMode()
    fun saveEmail(email: String)
    suspend fun getEmail(): String
    suspend fun hasSocialAccount(): Boolean
}

class SettingsInteractorImpl(
    private val preferences: SharedPreferences,
    private val userManagerRepository: UserManagerRepository
) : SettingsInteractor {
    /**
     * The preferences file is shared with other classes, so these keys must stay distinct from
     * theirs. Test mode stays off until enableTestMode runs.
     */
    override fun isTestModeEnabled() = PreferenceUtils.getBoolean(preferences, "KEY_TEST_MODE", false)
    override fun enableTestMode() = PreferenceUtils.putBoolean(preferences, "KEY_TEST_MODE", true)
    override fun disableTestMode() = PreferenceUtils.putBoolean(preferences, "KEY_TEST_MODE", false)
    override fun saveEmail(email: String) = PreferenceUtils.putString(preferences, "KEY_USER_EMAIL", email)
    override suspend fun getEmail() = PreferenceUtils.getString(preferences, "KEY_USER_EMAIL", "")
    override suspend fun hasSocialAccount() = userManagerRepository.isSocialUser()
}

interface UserProfileInteractor {
    suspend fun logoutUser()
    fun hasGigya(): Boolean
}

/** Signing out ends the session kept by the user repository. */
class UserProfileInteractorImpl(
    private val userManagerRepository: UserManagerRepository,
    private val configurationRepository: ConfigurationRepository
) : UserProfileInteractor {
    override suspend fun logoutUser() {
        // check throws IllegalStateException when clearing fails. The user type, social flag and
        // sign-in type are then left untouched, so the user stays fully signed in rather than half
        // signed out.
        check(userManagerRepository.clearSessionKeys()) { "The session could not be cleared" }
        userManagerRepository.setUserType(UserType.NONE)
        userManagerRepository.setSocialUser(false)
        userManagerRepository.clearAnalyticsSignInType()
    }

    override fun hasGigya() = configurationRepository.hasGigya()
}

interface NewsstandsInteractor {
    suspend fun getCurrentCydenex(): Cydenex
}

class NewsstandsInteractorImpl(private val newsstandsDatabaseRepository: NewsstandsDatabaseRepository) : NewsstandsInteractor {
    override suspend fun getCurrentCydenex() = newsstandsDatabaseRepository.getCurrentCydenex()
}

interface AuthenticationTrackingInteractor {
    fun trackClickOnConditionsLink(resId: Int, params: SparseArray<String>)
}

class AuthenticationTrackingInteractorImpl(private val analyticsRepository: AnalyticsRepository) : AuthenticationTrackingInteractor {
    override fun trackClickOnConditionsLink(resId: Int, params: SparseArray<String>) = analyticsRepository.trackClick(resId, params)
}
