/*
 * Builds the sign-up presenter from the view given at construction plus the application
 * component's repositories, settings interactor and dispatchers.
 */
package app.reader.base.core.presentation.common.di.module

import app.di.ApplicationComponent
import app.reader.base.core.presentation.authentication.presenter.SignUpPresenter
import authentication.signup.view.SignUpView

open class AuthenticationModule(private val view: SignUpView) {
    fun provideSignUpPresenter(applicationComponent: ApplicationComponent, fragmentModule: FragmentModule) = with(applicationComponent) {
        // requireActivity throws if the fragment is not attached, so this must run after attach.
        SignUpPresenter(view, fragmentModule.fragment.requireActivity(), configurationRepository(), newsstandsDatabaseRepository,
            newsstandsApiRepository, provideUserManagerRepository(), settingsInteractor, coroutineDispatchers)
    }
}
