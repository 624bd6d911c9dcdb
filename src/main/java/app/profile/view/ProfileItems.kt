package app.profile.view

/**
 * A row of a profile screen.
 */
sealed class ProfileItem

/** A row with a title and, optionally, a subtitle or description, an icon and an action. */
class AboutLinkItem(
    val title: String,
    val subTitle: String? = null,
    val description: String? = null,
    val icon: ProfileItemIcon? = null,
    val action: (() -> Unit)? = null
) : ProfileItem()

/** The app's name and version; clicking it counts towards the test mode. */
class AboutAppVersionItem(val version: String, val appName: String, val action: () -> Unit) : ProfileItem()

class SectionTitleItem(val title: String) : ProfileItem()

class ToggleItem(val title: String, val description: String, onStateChanged: (Boolean) -> Unit, isEnabled: Boolean) : ProfileItem() {
    /** Follows what the user sets, so a row bound again shows the saved value. */
    var isEnabled = isEnabled
        private set
    val onStateChanged: (Boolean) -> Unit = { this.isEnabled = it; onStateChanged(it) }
}

sealed class ProfileItemIcon {
    class IconResource(val resId: Int) : ProfileItemIcon()

    /** A country's flag (a drawable resource). */
    class CountryIcon(val icon: Int) : ProfileItemIcon()
}

/**
 * A profile screen as its presenter drives it.
 */
interface ProfileView {
    fun showLoading()
    fun hideLoading()
    fun stopLibrarySync()
    fun onUnexpectedError()
}

interface AboutVersionView {
    fun getVersion(): String?
    fun showTestModeEnabled()
    fun showTestModeDisabled()
}

interface ProfileScreenPresenter {
    fun onPreferencesClicked()
}
