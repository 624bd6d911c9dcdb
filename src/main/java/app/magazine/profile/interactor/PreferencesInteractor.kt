package app.magazine.profile.interactor

import android.content.SharedPreferences
import common.preferences.PreferenceUtils

interface PreferencesInteractor {
    fun saveDownloadUsingCellular(enabled: Boolean)
    fun getDownloadUsingCellular(): Boolean
}

/**
 * Whether issues may download over mobile data (allowed until the user turns it off).
 */
class PreferencesInteractorImpl(private val preferences: SharedPreferences) : PreferencesInteractor {
    override fun saveDownloadUsingCellular(enabled: Boolean) = PreferenceUtils.putBoolean(preferences, "KEY_DOWNLOAD_USING_CELLULAR", enabled)

    override fun getDownloadUsingCellular() = PreferenceUtils.getBoolean(preferences, "KEY_DOWNLOAD_USING_CELLULAR", true)
}
