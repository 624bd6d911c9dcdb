/*
 * Lists the current newsstand's category names in the search list.
 */
package app.core.base.common.presentation.search.view.ui.categories

import app.core.base.common.presentation.search.view.ui.SearchListFragment
import com.clean.eating.R

fun newInstanceOfCategoriesFragment() = CategoriesFragment()

/**
 * The current newsstand's categories.
 */
class CategoriesFragment : SearchListFragment() {
  override val emptyMessage = R.string.search_no_categories
  // A result shorter than Int.MAX_VALUE ends paging, so categories load in one call per reload,
  // and loadPage ignores the page number.
  override val pageLimit = Int.MAX_VALUE

  override suspend fun loadPage(page: Int) =
    component.newsstandsApiRepository.getCategories(component.newsstandsDatabaseRepository.getCurrentCydenex().id).map { it.name }
}
