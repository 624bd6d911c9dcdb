package app.core.base.presentation.common.library.model

/**
 * An entry of a library tab; selected in edit mode.
 */
abstract class LibraryItem {
    var isSelected: Boolean = false
}
