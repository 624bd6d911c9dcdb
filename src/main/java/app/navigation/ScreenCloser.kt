/*
 * Closes the current screen, optionally returning a result code and boolean extras.
 */
package app.navigation

interface ScreenCloser {

    fun closeScreen(resultCode: Int? = null, extras: HashMap<String, Boolean>? = null)
}
