package app.reader.base.core.presentation.common.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun Activity.closeKeyBoard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * The app's own text for an API error code (string resource error_<code>), else the server's message.
 */
fun Activity.getErrorFromResource(internalError: String, message: String): String {
    val id = resources.getIdentifier("error_$internalError", "string", packageName)
    return if (id != 0) getString(id) else message
}
