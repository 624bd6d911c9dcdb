/*
 * Wires the search fragment: a Builder collects the application component and SearchModule,
 * build() makes the component, and inject() sets the fragment's presenter from the module.
 */
package app.core.base.common.presentation.framework.di.component

import app.core.base.common.presentation.framework.di.module.SearchModule
import app.di.ApplicationComponent
import app.search.ui.SearchFragment

/**
 * Gives the search screen its presenter.
 */
class SearchComponent private constructor(private val applicationComponent: ApplicationComponent, private val searchModule: SearchModule) {
  fun inject(fragment: SearchFragment) {
    // Each inject call creates a new presenter.
    fragment.injectedPresenter = searchModule.provideSearchPresenter(applicationComponent)
  }

  /**
   * Both setters must be called before build(), else reading an unset lateinit field throws.
   */
  class Builder {
    private lateinit var applicationComponent: ApplicationComponent
    private lateinit var searchModule: SearchModule

    fun applicationComponent(component: ApplicationComponent) = apply { applicationComponent = component }
    fun searchModule(module: SearchModule) = apply { searchModule = module }
    fun build() = SearchComponent(applicationComponent, searchModule)
  }

  companion object {
    fun builder() = Builder()
  }
}
