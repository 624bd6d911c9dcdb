/*
 * Shows the names of publications matching a query, which lives in the fragment's arguments so
 * that it is kept with the fragment's saved state.
 */
package app.core.base.common.presentation.search.view.ui.results

import android.os.Bundle
import app.core.base.common.presentation.search.view.ui.SearchListFragment
import com.clean.eating.R

private const val ARG_QUERY = "query"

fun newInstanceOfSearchResultsFragment(query: String) =
  SearchResultsFragment().apply { arguments = Bundle().apply { putString(ARG_QUERY, query) } }

/**
 * The current newsstand's publications that match the query.
 */
class SearchResultsFragment : SearchListFragment() {
  override val emptyMessage = R.string.search_no_results

  /**
   * Reads and writes the arguments bundle; requireArguments throws if the fragment has no
   * arguments.
   */
  private var query: String
    get() = requireArguments().getString(ARG_QUERY).orEmpty()
    set(value) = requireArguments().putString(ARG_QUERY, value)

  /** Searches at once. */
  fun performSearch(query: String) {
    this.query = query
    reload()
  }

  /** Kept for when the results are shown. */
  fun updateSearchQuery(query: String) {
    // No reload here: the stored query is used by the next load.
    this.query = query
  }

  override suspend fun loadPage(page: Int): List<String> {
    val cydenex = component.newsstandsDatabaseRepository.getCurrentCydenex()
    // page and pageLimit pass straight through, so with the default limit of 20 a shorter result
    // ends paging.
    return component.newsstandsApiRepository.searchPublications(cydenex.id, page, pageLimit, query, "", "", null).map { it.name }
  }
}
