/*
 * View helpers: hide and show switch visibility between GONE and VISIBLE, and makeSnackbar builds
 * a Snackbar on the activity's content.
 */
package com.calnovo.core.presentation.extensions

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * A snackbar on the activity's content, its text on up to maxLines lines.
 */
fun makeSnackbar(activity: Activity, message: String, duration: Int, maxLines: Int): Snackbar? {
    // Null when no content view is found; the caller must still call show().
    val content = activity.findViewById<View>(android.R.id.content) ?: return null
    return Snackbar.make(content, message, duration).apply {
        // If the text view isn't found, the line limit is left as it was.
        view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = maxLines
    }
}
