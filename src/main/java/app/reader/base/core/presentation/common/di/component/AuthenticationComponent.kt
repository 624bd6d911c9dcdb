/*
 * Works as a hand-written component. The builder gathers the application component and both
 * modules, and inject asks the authentication module for a sign-up presenter, which it stores on
 * the fragment.
 */
package app.reader.base.core.presentation.common.di.component

import app.di.ApplicationComponent
import app.reader.base.core.presentation.common.di.module.AuthenticationModule
import app.reader.base.core.presentation.common.di.module.FragmentModule
import authentication.signup.view.SignUpFragment

/**
 * Gives the sign-up form its presenter.
 */
class AuthenticationComponent private constructor(
    private val applicationComponent: ApplicationComponent,
    private val authenticationModule: AuthenticationModule,
    private val fragmentModule: FragmentModule
) {
    fun inject(fragment: SignUpFragment) {
        // Builds a new presenter on each call, from the application component's shared objects and
        // the fragment module's fragment.
        fragment.injectedPresenter = authenticationModule.provideSignUpPresenter(applicationComponent, fragmentModule)
    }

    /**
     * Each setter returns the builder, so calls chain.
     */
    class Builder {
        private lateinit var applicationComponent: ApplicationComponent
        private lateinit var authenticationModule: AuthenticationModule
        private lateinit var fragmentModule: FragmentModule

        fun applicationComponent(component: ApplicationComponent) = apply { applicationComponent = component }
        fun authenticationModule(module: AuthenticationModule) = apply { authenticationModule = module }
        fun fragmentModule(module: FragmentModule) = apply { fragmentModule = module }
        /**
         * All three setters must run first, because reading an unset lateinit field here throws
         * UninitializedPropertyAccessException.
         */
        fun build() = AuthenticationComponent(applicationComponent, authenticationModule, fragmentModule)
    }

    companion object {
        fun builder() = Builder()
    }
}
