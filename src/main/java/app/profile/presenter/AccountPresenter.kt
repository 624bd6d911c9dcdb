/*
 * Builds the account screen's rows in a fixed order: an email row, a user id row, a change
 * password row and a sign-out row, where the first and third may be null. Every row with an action
 * records a click through trackClick before it navigates or opens the sign-out dialog. The three
 * lazy rows are made once per presenter, while the email row is rebuilt on each getItems call.
 * signOut runs logout and library sync stop through runTask, then on success ends any Gigya
 * session and closes the screen with RESULT_OK.
 */
package app.profile.presenter

import android.app.Activity
import app.analytics.repository.AnalyticsRepository as CalnovoAnalyticsRepository
import app.lib.config.domain.repository.ConfigurationRepository
import app.common.coroutines.CoroutineDispatchers
import app.magazine.profile.interactor.SettingsInteractor
import app.magazine.profile.interactor.UserProfileInteractor
import app.navigation.AppNavigator
import app.profile.view.AboutLinkItem
import app.profile.view.navigation.ProfileDestination
import app.profile.view.ProfileItem
import app.profile.view.ProfileItemIcon
import app.profile.view.ProfileView
import app.profile.view.dialog.SignOutDialogView
import app.domain.repository.resources.ResourcesRepository
import com.clean.eating.R
import com.gigya.android.sdk.Gigya

class AccountPresenter(
    view: ProfileView,
    private val configurationRepository: ConfigurationRepository,
    private val resourcesRepository: ResourcesRepository,
    private val settingsInteractor: SettingsInteractor,
    private val userProfileInteractor: UserProfileInteractor,
    calnovoAnalyticsRepository: CalnovoAnalyticsRepository,
    private val appNavigator: AppNavigator,
    private val coroutineDispatchers: CoroutineDispatchers
) :
    BasePresenter(view, appNavigator, configurationRepository, settingsInteractor, calnovoAnalyticsRepository, coroutineDispatchers) {

    override val screenId: Int? = R.string.an_screen_account

    private suspend fun getEmailItem(): ProfileItem? {
        // For social accounts this gives null, and getItems keeps that null slot in its list
        // rather than dropping it.
        if(hasSocialAccount()) return null
        val email = getEmail()
        val icon = ProfileItemIcon.IconResource(R.drawable.ic_account_circle_black_24_px)
        return AboutLinkItem(icon = icon, title = email)
    }

    /**
     * Made on first access, so the title string is read once, and the same string is passed to
     * navigateToScreen as the next screen's title.
     */
    private val userIdItem: ProfileItem by lazy {
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_account_userid),
            action = {
                trackClick(R.string.an_click_user_id)
                navigateToScreen(resourcesRepository.getString(R.string.profile_account_userid), ProfileDestination.USER_ID)
            }
        )
    }

    private val changePasswordItem: ProfileItem? by lazy {
        // The flag is read once, on first access, so a false value leaves this row null for the
        // presenter's whole life.
        if (resourcesRepository.getBoolean(R.bool.allow_change_password)) {
            AboutLinkItem(
                title = resourcesRepository.getString(R.string.profile_account_changepassword),
                action = {
                    trackClick(
                        R.string.an_click_change_password_user_profile
                    )
                    appNavigator.navigateToChangePassword()
                }
            )
        } else {
            null
        }
    }

    /**
     * If the view does not implement SignOutDialogView, a tap only records the click and shows no
     * dialog.
     */
    private val signOutItem: ProfileItem by lazy {
        AboutLinkItem(
            title = resourcesRepository.getString(R.string.profile_account_signout),
            action = {
                trackClick(R.string.an_click_sign_out_user_profile)
                (view as? SignOutDialogView)?.showSignOutDialog()
            }
        )
    }

    /**
     * Example: a social account with allow_change_password false yields [null, userIdItem, null,
     * signOutItem], so callers must handle null entries.
     */
    override suspend fun getItems(): List<ProfileItem?> {
        return listOf(
            getEmailItem(),
            userIdItem,
            changePasswordItem,
            signOutItem
        )
    }

    fun signOut() {
        // Loading is shown before the task starts, and both the success path and the failure path
        // hide it again.
        view.showLoading()
        // Logout runs before stopLibrarySync inside one async block, and the Gigya logout and
        // screen close happen only in the success branch.
        runTask(
            runAsync = {
                userProfileInteractor.logoutUser()
                view.stopLibrarySync()
            },
            runSuccess = {
                if (userProfileInteractor.hasGigya())
                    Gigya.getInstance().logout()
                view.hideLoading()
                appNavigator.closeScreen(Activity.RESULT_OK)
            },
            runFailure = {
                view.hideLoading()
                view.onUnexpectedError()
            },
            coroutineDispatchers = coroutineDispatchers
        )
    }
}
