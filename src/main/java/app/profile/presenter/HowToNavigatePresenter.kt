/*
 * Builds a help list that explains ways to move through the reader, with one row per option that
 * ReaderCustomizationInteractor reports. Each option maps to a row with a title, a description and
 * an icon, and no row has an action. getItems calls getHowToNavigateOptions, which maps each
 * option through getHowToNavigateItem. The rows are rebuilt and their strings are looked up again
 * on every getItems call.
 */
package app.profile.presenter

import app.analytics.repository.AnalyticsRepository as CalnovoAnalyticsRepository
import app.lib.config.domain.repository.ConfigurationRepository
import app.common.coroutines.CoroutineDispatchers
import app.magazine.profile.interactor.SettingsInteractor
import app.navigation.AppNavigator
import app.profile.view.AboutLinkItem
import app.profile.view.ProfileItem
import app.profile.view.ProfileItemIcon
import app.profile.view.ProfileView
import app.domain.repository.resources.ResourcesRepository
import com.clean.eating.R
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor.HowToNavigateOption.BOOKMARK
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor.HowToNavigateOption.CONTENT_OVERVIEW
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor.HowToNavigateOption.PDF_MODE
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor.HowToNavigateOption.SWIPE
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor.HowToNavigateOption.TAP_ON
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor.HowToNavigateOption.TEXT_MODE
import com.calnovo.sdk.domain.interactor.ReaderCustomizationInteractor.HowToNavigateOption.TEXT_TOOLS

class HowToNavigatePresenter(
    view: ProfileView,
    private val resourcesRepository: ResourcesRepository,
    configurationRepository: ConfigurationRepository,
    settingsInteractor: SettingsInteractor,
    calnovoAnalyticsRepository: CalnovoAnalyticsRepository,
    appNavigator: AppNavigator,
    private val readerCustomizationInteractor: ReaderCustomizationInteractor,
    coroutineDispatchers: CoroutineDispatchers
) : BasePresenter(
    view,
    appNavigator,
    configurationRepository,
    settingsInteractor,
    calnovoAnalyticsRepository,
    coroutineDispatchers
) {

    /**
     * Unlike the account and download preference presenters, this one passes no screen id to
     * BasePresenter.
     */
    override val screenId: Int? = null

    /**
     * The when is used as an expression and has no else branch, so it must cover every
     * HowToNavigateOption constant. Adding a constant to that enum stops this compiling until a
     * matching branch is added here.
     */
    private fun getHowToNavigateItem(howToNavigateOption: ReaderCustomizationInteractor.HowToNavigateOption): ProfileItem {
        return when (howToNavigateOption) {
            TAP_ON -> {
                AboutLinkItem(
                    title = resourcesRepository.getString(R.string.tap_on_title),
                    description = resourcesRepository.getString(R.string.tap_on_description),
                    icon = ProfileItemIcon.IconResource(R.drawable.ic_how_to_nav_tap_on_screen)
                )
            }
            // The description key here is swipe_desc, not the _description form that the other
            // branches use.
            SWIPE -> {
                AboutLinkItem(
                    title = resourcesRepository.getString(R.string.swipe_title),
                    description = resourcesRepository.getString(R.string.swipe_desc),
                    icon = ProfileItemIcon.IconResource(R.drawable.ic_how_to_nav_swipe_right_to_left)
                )
            }
            PDF_MODE -> {
                AboutLinkItem(
                    title = resourcesRepository.getString(R.string.pdf_mode_title),
                    description = resourcesRepository.getString(R.string.pdf_mode_description),
                    icon = ProfileItemIcon.IconResource(R.drawable.ic_how_to_nav_pdf_mode)
                )
            }
            TEXT_MODE -> {
                AboutLinkItem(
                    title = resourcesRepository.getString(R.string.text_mode_title),
                    description = resourcesRepository.getString(R.string.text_mode_description),
                    icon = ProfileItemIcon.IconResource(R.drawable.ic_how_to_nav_text_mode)
                )
            }
            TEXT_TOOLS -> {
                AboutLinkItem(
                    title = resourcesRepository.getString(R.string.text_tools_title),
                    description = resourcesRepository.getString(R.string.text_tools_description),
                    icon = ProfileItemIcon.IconResource(R.drawable.ic_how_to_nav_text_tools)
                )
            }
            BOOKMARK -> {
                AboutLinkItem(
                    title = resourcesRepository.getString(R.string.bookmark_title),
                    description = resourcesRepository.getString(R.string.bookmark_description),
                    icon = ProfileItemIcon.IconResource(R.drawable.ic_how_to_nav_bookmarks)
                )
            }
            // CONTENT_OVERVIEW takes its title and description from the pages_overview string
            // keys, not keys named after the option.
            CONTENT_OVERVIEW -> {
                AboutLinkItem(
                    title = resourcesRepository.getString(R.string.pages_overview_title),
                    description = resourcesRepository.getString(R.string.pages_overview_description),
                    icon = ProfileItemIcon.IconResource(R.drawable.ic_how_to_nav_content_overview)
                )
            }
        }
    }

    /**
     * Row order and count follow the interactor's list exactly. An empty list gives an empty
     * screen, and a repeated option gives repeated rows.
     */
    private fun getHowToNavigateOptions(): List<ProfileItem> {
        return readerCustomizationInteractor.getHowToNavigateOptions().map { getHowToNavigateItem(it) }
    }

    /**
     * No section title is added, so the screen holds only the option rows, in the interactor's
     * order.
     */
    override suspend fun getItems(): List<ProfileItem> {
        return getHowToNavigateOptions()
    }
}
