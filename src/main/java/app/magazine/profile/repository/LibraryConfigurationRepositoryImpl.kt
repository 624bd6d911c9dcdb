/*
 * Stores the sort order as its int value under one preference key and maps it back with
 * SortType.fromValue; before anything is saved, the stored default is SortType.Default's value.
 */
package app.magazine.profile.repository

import android.content.SharedPreferences
import app.core.base.presentation.common.library.model.SortType
import common.preferences.PreferenceUtils

/**
 * The library's chosen order, kept in the user preferences.
 */
class LibraryConfigurationRepositoryImpl(private val preferences: SharedPreferences) : LibraryConfigurationRepository {
    override fun getLibrarySortType() =
        SortType.fromValue(PreferenceUtils.getInt(preferences, "KEY_LIBRARY_SORT_TYPE", SortType.Default.value))

    override fun saveMyLibrarySortType(sorting: SortType) = PreferenceUtils.putInt(preferences, "KEY_LIBRARY_SORT_TYPE", sorting.value)
}
