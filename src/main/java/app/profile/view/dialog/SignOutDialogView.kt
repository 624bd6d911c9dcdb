/*
 * Lets a presenter ask its view to confirm signing out.
 */
package app.profile.view.dialog

interface SignOutDialogView {
    fun showSignOutDialog()
}
