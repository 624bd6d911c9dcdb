package app.lib.config.domain.repository

/**
 * Optional home tabs; value is the entry used in the tab_items array.
 */
enum class TabItem(val value: String) {
  EXPLORE("explore"),
  LATEST_NEWS("latest_news")
}
