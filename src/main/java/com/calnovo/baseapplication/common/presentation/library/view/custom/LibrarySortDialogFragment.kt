/*
 * Shows three sort orders as a single-choice list, with the current one checked. The current order
 * comes from the arguments that newInstance writes. Tapping an entry stores it in
 * selectedSortType, passes it to the listener and dismisses the dialog. Every dismissal then calls
 * onDismissLibrarySort, whether or not an entry was picked. With no listener set, both callbacks
 * are skipped.
 */
package com.calnovo.baseapplication.common.presentation.library.view.custom

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.core.base.presentation.common.library.model.SortType
import com.clean.eating.R

/**
 * Lets the user pick the library's order.
 */
class LibrarySortDialogFragment : DialogFragment() {
    interface LibrarySortListener {
        fun onSortSelected(sortingSelected: SortType)
        fun onDismissLibrarySort()
    }

    private var listener: LibrarySortListener? = null
    /**
     * The order must match the entries of R.array.library_sort_names, because the tapped index is
     * mapped back through this list.
     */
    private val sortTypes = listOf(SortType.Default, SortType.Newest, SortType.ByPublication)

    var selectedSortType: SortType? = null
        private set

    fun setLibrarySortListener(listener: LibrarySortListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws unless the fragment was built by newInstance, which stores the
        // order as SortType.value.
        selectedSortType = SortType.fromValue(requireArguments().getInt(ARG_SORTING))
        // A type missing from sortTypes gives indexOf -1, which leaves no entry checked.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.library_sort_title)
            .setSingleChoiceItems(R.array.library_sort_names, sortTypes.indexOf(selectedSortType)) { _, which ->
                selectedSortType = sortTypes[which]
                // The listener gets the choice before dismiss, so onSortSelected always comes
                // before onDismissLibrarySort.
                listener?.onSortSelected(sortTypes[which])
                dismiss()
            }
            .create()
    }

    /**
     * Also runs after a pick, so the listener hears this on every dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissLibrarySort()
    }

    companion object {
        val TAG: String = LibrarySortDialogFragment::class.java.simpleName
        private const val ARG_SORTING = "sorting"

        fun newInstance(sorting: SortType) = LibrarySortDialogFragment().apply {
            arguments = Bundle().apply { putInt(ARG_SORTING, sorting.value) }
        }
    }
}
