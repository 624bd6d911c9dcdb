/*
 * Lists what the sign-up presenter can tell its screen: outcomes, loading, per-field validation
 * errors, legal text resources and extra sign-in options.
 */
package authentication.signup.view

interface SignUpView {
    fun onSuccess()
    fun onNetworkError()
    fun onUnexpectedError()
    fun onAuthenticationFailed(internalError: String, message: String)
    fun showLoading()
    fun hideLoading()
    fun checkConsent(consented: Boolean)
    fun incorrectEmail()
    fun passwordsMismatch()
    fun incorrectPasswordFormat()
    fun firstNameEmpty()
    fun lastNameEmpty()
    fun showLegalInformation(legalInformationResource: Int, optInResource: Int)
    fun showPublisherLegalInformation(legalInformationResource: Int, optInResource: Int)
    /**
     * The list holds option view types, such as AuthOptionsAdapter.FACEBOOK.
     */
    fun addExtraSignUpOptions(extraAuthOptions: List<Int>)
    fun hideExtraSignUpOptions()
}
