/*
 * Reads and saves the library's sort order; ApplicationComponent supplies the preferences-backed
 * version.
 */
package app.magazine.profile.repository

import app.core.base.presentation.common.library.model.SortType

interface LibraryConfigurationRepository {
    fun getLibrarySortType(): SortType

    fun saveMyLibrarySortType(sorting: SortType)
}
