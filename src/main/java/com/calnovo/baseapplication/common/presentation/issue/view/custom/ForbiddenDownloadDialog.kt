package com.calnovo.baseapplication.common.presentation.issue.view.custom

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.clean.eating.R

/**
 * Tells the user that their preference keeps issues from downloading over mobile data; they may
 * cancel the waiting download. Its parent fragment is the Listener.
 */
class ForbiddenDownloadDialog : DialogFragment() {
    interface Listener {
        fun onDialogCancelIssueSuccess()
        fun onDialogClosed()
    }

    private val listener get() = parentFragment as? Listener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.library_download_forbidden_by_preferences)
        .setPositiveButton(R.string.library_cancel_download) { _, _ -> listener?.onDialogCancelIssueSuccess() }
        .setNegativeButton(R.string.close, null)
        .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDialogClosed()
    }

    companion object {
        val TAG: String = ForbiddenDownloadDialog::class.java.simpleName

        /** Null without a valid issue. The countries are not shown. */
        fun newInstance(publicationId: Int, issueId: Int, currentCountryId: Int?, activeSubscriptionsCountryId: Int?) =
            if (publicationId <= 0 || issueId <= 0) null else ForbiddenDownloadDialog().apply {
                arguments = Bundle().apply {
                    putInt("publicationId", publicationId)
                    putInt("issueId", issueId)
                }
            }
    }
}
