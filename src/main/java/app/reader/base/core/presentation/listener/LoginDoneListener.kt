/*
 * A single callback for a finished login.
 */
package app.reader.base.core.presentation.listener

interface LoginDoneListener {
    fun onLoginDone()
}
