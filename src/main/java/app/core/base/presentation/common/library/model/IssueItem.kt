/*
 * Carries a library issue through a Parcel: writeToParcel writes the fields in constructor order
 * and CREATOR reads them back in that same order, so the two must change together.
 */
package app.core.base.presentation.common.library.model

import android.os.Parcel
import android.os.Parcelable
import app.library.model.DownloadStatus

/**
 * An issue of the user's library as the library screen shows it; size in MB once downloaded.
 */
class IssueItem(
    val issueId: Int,
    val publicationId: Int,
    val name: String,
    val publicationName: String,
    val isCheckout: Boolean,
    var isArchived: Boolean,
    val coverDate: String,
    var size: Long = 0,
    var downloadStatus: DownloadStatus = DownloadStatus.NotDownloaded,
    var downloadProgress: Float = 0f
) : LibraryItem(), Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(issueId)
        dest.writeInt(publicationId)
        dest.writeString(name)
        dest.writeString(publicationName)
        // Booleans travel as ints, 1 for true and 0 for false.
        dest.writeInt(if (isCheckout) 1 else 0)
        dest.writeInt(if (isArchived) 1 else 0)
        dest.writeString(coverDate)
        dest.writeLong(size)
        // The enum travels by name and is read back with valueOf, which throws for a name the enum
        // does not have.
        dest.writeString(downloadStatus.name)
        dest.writeFloat(downloadProgress)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<IssueItem> {
        /**
         * isSelected from LibraryItem is not written, so a rebuilt item starts unselected.
         */
        override fun createFromParcel(source: Parcel) = IssueItem(
            source.readInt(), source.readInt(), source.readString()!!, source.readString()!!, source.readInt() == 1,
            source.readInt() == 1, source.readString()!!, source.readLong(),
            DownloadStatus.valueOf(source.readString()!!), source.readFloat()
        )

        override fun newArray(size: Int) = arrayOfNulls<IssueItem>(size)
    }
}
