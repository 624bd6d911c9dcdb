package app.search.ui

/**
 * The search screen as its presenter drives it.
 */
interface SearchContract {
  fun showCategories(animate: Boolean)
  fun showEmptyView()
}
