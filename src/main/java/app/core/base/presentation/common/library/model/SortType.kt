package app.core.base.presentation.common.library.model

/**
 * Library orders; value is what the preferences store.
 */
sealed class SortType(val value: Int) {
    object Default : SortType(0)
    object Newest : SortType(1)
    object ByPublication : SortType(2)

    companion object {
        fun fromValue(value: Int): SortType = listOf(Default, Newest, ByPublication).firstOrNull { it.value == value } ?: Default
    }
}
