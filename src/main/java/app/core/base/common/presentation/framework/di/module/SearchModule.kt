/*
 * Builds the search presenter for a view, taking its configuration repository from the application
 * component.
 */
package app.core.base.common.presentation.framework.di.module

import app.core.base.common.presentation.search.presenter.SearchPresenter
import app.di.ApplicationComponent
import app.search.ui.SearchContract

class SearchModule(private val view: SearchContract) {
  fun provideSearchPresenter(applicationComponent: ApplicationComponent) =
    SearchPresenter(view, applicationComponent.configurationRepository())
}
