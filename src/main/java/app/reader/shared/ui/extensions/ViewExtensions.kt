/*
 * Small view helpers: visibility toggles, a snackbar shortcut, and turning part of a TextView's
 * text into a link. They also keep one progress dialog per activity in a weak map, so a repeated
 * show is ignored and a hide dismisses the dialog.
 */
package app.reader.shared.ui.extensions

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import java.util.WeakHashMap

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.isVisible() = visibility == View.VISIBLE

fun Activity.makeSnackbar(message: String, duration: Int, maxLines: Int): Snackbar? =
    com.calnovo.core.presentation.extensions.makeSnackbar(this, message, duration, maxLines)

/**
 * Makes the given part of the current text a link.
 */
fun TextView.setClickableSpan(text: String, onClick: () -> Unit) {
    // Only the first occurrence becomes a link, and if the text is absent nothing changes; for
    // example, "terms" in "Read terms" spans 5 to 10.
    val start = this.text.indexOf(text)
    if (start < 0) return
    val spannable = SpannableString(this.text)
    spannable.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick()
    }, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = spannable
    // Without LinkMovementMethod the span would not receive taps.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Weak keys let a destroyed activity's entry be dropped even without a hide call.
 */
private val progressDialogs = WeakHashMap<AppCompatActivity, Dialog>()

fun AppCompatActivity.showProgressDialog(cancelable: Boolean = false) {
    // A second show while the first dialog is still visible keeps the existing dialog.
    if (progressDialogs[this]?.isShowing == true) return
    progressDialogs[this] = AlertDialog.Builder(this).setView(ProgressBar(this)).setCancelable(cancelable).show()
}

fun AppCompatActivity.hideProgressDialog() {
    // Removing before dismissing means a later show always builds a fresh dialog.
    progressDialogs.remove(this)?.dismiss()
}
