package app.core.base.common.presentation.search.presenter

import app.lib.config.domain.repository.ConfigurationRepository
import app.search.ui.SearchContract
import com.calnovo.core.presentation.base.presenter.BasePresenter

/**
 * Before a query, the search screen shows the categories when the app is configured for them,
 * else its empty message.
 */
class SearchPresenter(private val view: SearchContract, private val configurationRepository: ConfigurationRepository) : BasePresenter {
  fun shouldShowCategories(show: Boolean) =
    if (show && configurationRepository.shouldShowCategories()) view.showCategories(animate = true) else view.showEmptyView()
}
