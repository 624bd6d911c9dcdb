/*
 * Wraps AuthenticationComponent's builder so that a Gigya module takes the authentication module's
 * place; build returns a plain AuthenticationComponent.
 */
package app.reader.base.core.presentation.common.di.component

import app.di.ApplicationComponent
import app.reader.base.core.presentation.common.di.module.FragmentModule
import app.reader.base.core.presentation.common.di.module.GigyaAuthenticationModule

/**
 * The sign-up graph when the configuration uses Gigya.
 */
object GigyaAuthenticationComponent {
    class Builder {
        private val builder = AuthenticationComponent.builder()

        fun applicationComponent(component: ApplicationComponent) = apply { builder.applicationComponent(component) }
        /**
         * Accepted because GigyaAuthenticationModule extends AuthenticationModule, so inject uses
         * the presenter factory it inherits.
         */
        fun gigyaAuthenticationModule(module: GigyaAuthenticationModule) = apply { builder.authenticationModule(module) }
        fun fragmentModule(module: FragmentModule) = apply { builder.fragmentModule(module) }
        fun build() = builder.build()
    }

    fun builder() = Builder()
}
