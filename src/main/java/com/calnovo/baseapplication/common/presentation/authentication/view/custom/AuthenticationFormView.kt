package com.calnovo.baseapplication.common.presentation.authentication.view.custom

/**
 * A form that the authentication buttons report to.
 */
interface AuthenticationFormView {
    fun onAuthenticationSuccess()
    fun onAuthenticationError(errorMessage: String)
    fun showLoading(isLoading: Boolean)
    fun getSourceScreen(): String
}
