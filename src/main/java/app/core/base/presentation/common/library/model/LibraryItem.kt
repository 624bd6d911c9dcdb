package app.core.base.presentation.common.library.model

import com.calnovo.sdk.domain.model.external.Bookmark

/**
 * An entry of a library tab; selected in edit mode. Bookmark entries carry their bookmark.
 */
abstract class LibraryItem {
    var isSelected: Boolean = false
    open val bookmarkItem: Bookmark? = null
}

class BookmarkItem(override val bookmarkItem: Bookmark) : LibraryItem()
