/*
 * A callback for when the search fragment has loaded.
 */
package app.core.base.common.presentation.listener

interface SearchListener {
  fun onSearchFragmentLoaded()
}
