package app.reader.base.core.presentation.common.di.module

import authentication.signup.view.SignUpView

/**
 * The sign-up graph when the configuration uses Gigya: the same presenter.
 */
class GigyaAuthenticationModule(view: SignUpView) : AuthenticationModule(view)
