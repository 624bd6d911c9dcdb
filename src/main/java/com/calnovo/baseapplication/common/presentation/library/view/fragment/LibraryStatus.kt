/*
 * Declares what the library screen renders: a closed set of states handed to a LibraryRenderer,
 * the error and sync kinds they carry, the tab enum, and a Parcelable wrapper for a tab that may
 * be null.
 */
package com.calnovo.baseapplication.common.presentation.library.view.fragment

import android.os.Parcel
import android.os.Parcelable

/**
 * What the library screen shows.
 */
sealed class LibraryStatus {
    class Loading(val showLoading: Boolean) : LibraryStatus()
    object Loaded : LibraryStatus()
    class SyncChanged(val syncStatus: SyncStatus) : LibraryStatus()
    class Error(val errorType: LibraryErrorType) : LibraryStatus()
}

interface LibraryRenderer {
    fun render(status: LibraryStatus)
}

enum class LibraryErrorType { Empty, Network, Unexpected }

enum class SyncStatus { SYNCING, SYNCED, ERROR }

/**
 * LibraryPagerAdapter uses the ordinal to pick titles, so reordering these constants changes which
 * title a tab gets.
 */
enum class LibraryTab { ISSUES, DOWNLOADED, ARCHIVED, BOOKMARKS }

/**
 * A tab the library screen is asked to show.
 */
class LibraryTabItem(val id: LibraryTab?) : Parcelable {
    /**
     * Writes the constant's name or null, and createFromParcel reads it back with valueOf.
     * "DOWNLOADED" returns as DOWNLOADED, null stays null, and an unknown name makes valueOf
     * throw.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id?.name)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LibraryTabItem> {
        override fun createFromParcel(source: Parcel) = LibraryTabItem(source.readString()?.let { LibraryTab.valueOf(it) })

        override fun newArray(size: Int) = arrayOfNulls<LibraryTabItem>(size)
    }
}
