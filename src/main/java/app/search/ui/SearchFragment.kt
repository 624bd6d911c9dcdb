/*
 * Runs the search screen, which shows one of three states in its container: a categories child
 * fragment, a search-results child fragment, or an empty-state view inflated from a stub. The
 * presenter switches states through showCategories and showEmptyView, and performSearch switches
 * to results. The search field lives in the host activity's toolbar rather than in this fragment's
 * layout, and onActivityCreated configures it. onSaveInstanceState records which state is visible,
 * the query, the categories flag and the child fragments, and restoreShowingFragment rebuilds the
 * same state from them. Keyboard hiding is deferred through a posted runnable, and connection
 * events are forwarded to the child fragments.
 */
package app.search.ui

import android.app.SearchManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat

import com.clean.eating.R
import com.facebook.R as FacebookR
import com.calnovo.sdk.R as SdkR
import com.calnovo.baseapplication.common.presentation.home.service.HomeServiceListener
import com.calnovo.baseapplication.common.presentation.home.view.activity.HomeActivity
import com.calnovo.common.presentation.view.CalnovoToolbar

import app.analytics.tracker.AnalyticsTracker
import app.reader.base.ElementIds
import app.core.base.common.presentation.framework.di.component.SearchComponent
import app.core.base.common.presentation.framework.di.module.SearchModule
import app.core.base.common.presentation.framework.extension.putFragmentSafe
import app.core.base.common.presentation.framework.extension.remove
import app.core.base.common.presentation.framework.extension.replace
import app.core.base.common.presentation.listener.SearchListener
import app.core.base.common.presentation.search.presenter.SearchPresenter
import app.core.base.common.presentation.search.view.ui.categories.CategoriesFragment
import app.core.base.common.presentation.search.view.ui.categories.newInstanceOfCategoriesFragment
import app.core.base.common.presentation.search.view.ui.results.SearchResultsFragment
import app.core.base.common.presentation.search.view.ui.results.newInstanceOfSearchResultsFragment
import app.core.base.presentation.common.ui.view.BaseFragment
import app.core.ui.extensions.view.ViewUtils

import javax.inject.Inject

/**
 * performSearch ignores queries shorter than this, after clearing the other views: "a" only hides
 * views, while "ab" opens results.
 */
const val SEARCH_MINIMUM_SEARCH_CHARS = 2

private const val KEY_SHOWING_FRAGMENT = "showing_fragment"
private const val KEY_SEARCH_QUERY = "search_query"
private const val KEY_SHOW_CATEGORIES = "show_categories"
/**
 * Stored under KEY_SHOWING_FRAGMENT alongside the two child class names when neither child
 * fragment is visible.
 */
private const val EMPTY_VIEW_NAME = "empty_view"
private const val KEY_CATEGORIES = "categories_fragment"
private const val KEY_RESULTS = "results_fragment"

fun newInstanceOfSearchFragment(): SearchFragment {
  return SearchFragment()
}

class SearchFragment : BaseFragment(),
                                SearchContract,
                                HomeServiceListener {

  /**
   * Reading this before initializeInjector has run throws, because the injected property is
   * lateinit.
   */
  override val presenter: SearchPresenter
    get() = injectedPresenter

  @Inject
  lateinit var injectedPresenter: SearchPresenter

  /**
   * Created lazily and reused across showCategoriesFragment calls, so the same categories instance
   * is swapped back in.
   */
  private var categoriesFragment: CategoriesFragment? = null

  /**
   * Set to null whenever categories are shown or results are hidden, so the next search builds a
   * new instance carrying its query.
   */
  private var searchResultsFragment: SearchResultsFragment? = null

  private var listener: SearchListener? = null

  /**
   * Set true by showCategories and false by showEmptyView, and saved with the state; on restore it
   * decides whether a categories instance is created up front.
   */
  private var shouldShowCategories = false

  /**
   * ViewStub.inflate() works only once; the inflated view takes the stub's id, so it is found in
   * the current view after that. It needs the fragment's view, so it must not be touched before
   * onCreateView returns.
   */
  private val emptyView: View
    get() {
      val viewStub = view!!.findViewById<View>(ElementIds.viewstub_empty_view)
      return (viewStub as? ViewStub)?.inflate() ?: viewStub
    }

  // Hides the soft keyboard of the currently focused view.
  private val runnable: Runnable = Runnable {
    // Posted by clearSearchFocus with a 50 ms delay, and removed again in onConfigurationChanged.
    activity?.let {
      if (it.currentFocus != null) {
        val view = it.currentFocus
        val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Only a HomeActivity host becomes the listener; with any other host, onSearchFragmentLoaded
    // is never sent.
    if (context is HomeActivity) {
      listener = context
    }
  }

  /**
   * Passes this fragment to the module and injects the presenter; this runs from onCreateView,
   * before onActivityCreated first uses the presenter.
   */
  override fun initializeInjector() {
    SearchComponent.builder()
                   .applicationComponent(applicationComponent())
                   .searchModule(SearchModule(this))
                   .build()
                   .inject(this)
  }

  /**
   * The params are ignored; the same two string resources are always tracked.
   */
  override fun trackScreen(vararg params: String?) {
    val screen = getString(R.string.an_search)
    val state = getString(R.string.an_search_query)
    AnalyticsTracker.trackScreen(screen, state)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View {
    initializeInjector()
    return inflater.inflate(R.layout.fragment_search_container, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    configureSearchView()
    // A restored bundle always comes from onSaveInstanceState, which writes this Boolean, so the
    // non-null cast holds. On a fresh start the presenter is asked for categories instead.
    savedInstanceState?.apply {
      shouldShowCategories = savedInstanceState[KEY_SHOW_CATEGORIES] as Boolean
      restoreShowingFragment(this)
    } ?: presenter.shouldShowCategories(true)

    listener?.onSearchFragmentLoaded()
  }

  private fun restoreShowingFragment(savedInstanceState: Bundle) {
    // These read back the references stored under the same keys in onSaveInstanceState; each is
    // null when nothing was stored.
    categoriesFragment = childFragmentManager.getFragment(
        savedInstanceState, KEY_CATEGORIES) as CategoriesFragment?

    searchResultsFragment = childFragmentManager.getFragment(
        savedInstanceState, KEY_RESULTS) as SearchResultsFragment?

    if (shouldShowCategories && categoriesFragment == null) {
      categoriesFragment = newInstanceOfCategoriesFragment()
    }

    val showingFragment = savedInstanceState[KEY_SHOWING_FRAGMENT] as? String
    // With no else branch, a missing or unknown name leaves the container empty.
    when (showingFragment) {
      CategoriesFragment::class.java.name -> showCategoriesFragment(animate = true)
      SearchResultsFragment::class.java.name -> {
        // Never null for a bundle written here, because a missing search view is saved as an empty
        // query.
        val query = savedInstanceState[KEY_SEARCH_QUERY] as String
        showSearchResultsFragment(query)
      }
      EMPTY_VIEW_NAME -> showEmptyView()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // Categories are checked first, so if both children were visible, categories would be
    // restored.
    val showingFragment = when {
      categoriesFragment?.isVisible == true -> CategoriesFragment::class.java.name
      searchResultsFragment?.isVisible == true -> SearchResultsFragment::class.java.name
      else -> EMPTY_VIEW_NAME
    }
    outState.putString(KEY_SHOWING_FRAGMENT, showingFragment)

    // The query is read from the activity's toolbar search view, since this fragment's own layout
    // has none.
    val searchView = activity?.findViewById<SearchView>(SdkR.id.top_searchview)
    outState.putString(KEY_SEARCH_QUERY, searchView?.query?.toString() ?: "")

    outState.putBoolean(KEY_SHOW_CATEGORIES, shouldShowCategories)
    // These are stored under the same keys that restoreShowingFragment reads.
    childFragmentManager.putFragmentSafe(outState, KEY_RESULTS, searchResultsFragment)
    childFragmentManager.putFragmentSafe(outState, KEY_CATEGORIES, categoriesFragment)
  }

  override fun onResume() {
    super.onResume()
    trackScreen()
  }

  private fun configureSearchView() {
    activity?.apply host@{
      findViewById<CalnovoToolbar>(R.id.toolbar)?.apply {
        findViewById<SearchView>(SdkR.id.top_searchview)?.apply {
          val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
          setSearchableInfo(searchManager.getSearchableInfo(componentName))
          // An unbounded maxWidth together with the non-iconified settings keeps the search field
          // expanded across the toolbar.
          maxWidth = Integer.MAX_VALUE
          isIconified = false
          setIconifiedByDefault(false)
          isFocusable = false

          // Recolours the field text, the hint and the magnifier icon with the app's label
          // colours.
          val editText = findViewById<EditText>(FacebookR.id.search_src_text)
          editText.setTextColor(ContextCompat.getColor(this@host, SdkR.color.label))
          editText.setHintTextColor(ContextCompat.getColor(this@host, SdkR.color.tertiary_label))
          findViewById<ImageView>(FacebookR.id.search_mag_icon)
              .setColorFilter(ContextCompat.getColor(this@host, SdkR.color.label), PorterDuff.Mode.SRC_ATOP)

          clearSearchFocus()
          clearSearchText()
        }
      }

      findViewById<CalnovoToolbar>(R.id.toolbar)?.apply {
        findViewById<ImageButton>(SdkR.id.toolbar_action_back)?.apply {
          // The back button always returns to categories through the presenter and resets the
          // search field.
          setOnClickListener {
            presenter.shouldShowCategories(true)
            clearSearchFocus()
            clearSearchText()
          }
          setColorFilter(ContextCompat.getColor(this@host, SdkR.color.label), PorterDuff.Mode.SRC_ATOP)
        }
      }
    }
  }

  /**
   * The views are cleared and focus is dropped for any query, including null; only queries of two
   * or more characters are then written into the field and shown.
   */
  fun performSearch(query: String?) {
    hideEmptyView()
    hideErrorView()
    clearSnackBar()
    clearSearchFocus()

    if (query != null && query.length >= SEARCH_MINIMUM_SEARCH_CHARS) {
      // Passing false sets the text without submitting it, so the search view does not fire
      // another submit.
      activity?.findViewById<SearchView>(SdkR.id.top_searchview)?.setQuery(query, false)
      showSearchResultsFragment(query)
    }
  }

  override fun showCategories(animate: Boolean) {
    shouldShowCategories = true
    showCategoriesFragment(animate)
  }

  /**
   * Turning the flag off means a later save and restore does not create a categories fragment up
   * front.
   */
  override fun showEmptyView() {
    shouldShowCategories = false

    // Each access to emptyView looks the view up again; the first access inflates the stub.
    val connectButton: Button? = emptyView.findViewById(R.id.empty_state_view_cta_b)
    val messageHeaderTextView: TextView? = emptyView.findViewById(R.id.empty_state_view_title_tv)
    val messageTextView: TextView? = emptyView.findViewById(R.id.empty_state_view_message_tv)
    val messageImageView: ImageView? = emptyView.findViewById(R.id.empty_state_view_image_iv)

    connectButton?.let {
      ViewUtils.hide(it)
    }
    messageHeaderTextView?.text = getString(R.string.search_title)
    messageTextView?.text = getString(R.string.search_message)
    messageImageView?.setImageResource(R.drawable.empty_state_search)

    // This also clears the query and removes the results fragment, so the empty view stands alone.
    hideSearchResultFragment()
    ViewUtils.show(emptyView)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    activity?.currentFocus?.removeCallbacks(runnable)
  }

  /**
   * The animate flag only decides whether focus is cleared; the text is always cleared and the
   * results reference is dropped.
   */
  private fun showCategoriesFragment(animate: Boolean) {
    if (animate) {
      clearSearchFocus()
    }

    clearSearchText()
    searchResultsFragment = null

    if (categoriesFragment == null) {
      categoriesFragment = newInstanceOfCategoriesFragment()
    }

    childFragmentManager.replace(
        R.id.search_fragment_container,
        categoriesFragment)

    // The options menu is off for categories and turned on for results.
    setHasOptionsMenu(false)
  }

  private fun showSearchResultsFragment(query: String) {
    if (searchResultsFragment == null) {
      searchResultsFragment = newInstanceOfSearchResultsFragment(query)
    }

    // A visible instance is asked to search again; a hidden or new one only gets its query updated
    // before it is swapped in.
    searchResultsFragment?.apply {
      if (isVisible) {
        performSearch(query)
      } else {
        updateSearchQuery(query)
      }
    }

    childFragmentManager.replace(
        R.id.search_fragment_container,
        searchResultsFragment)

    setHasOptionsMenu(true)
  }

  private fun hideSearchResultFragment() {
    clearSearchFocus()
    clearSearchText()
    // The reference is nulled after removal, so the next showSearchResultsFragment creates a fresh
    // instance.
    childFragmentManager.remove(searchResultsFragment)
    searchResultsFragment = null
    setHasOptionsMenu(false)
  }

  fun hideEmptyView() {
    // Going through the getter inflates the stub on first use, so even performSearch inflates the
    // empty layout.
    ViewUtils.hide(emptyView)
  }

  internal fun clearSearchFocus() {
    // Moving focus to the container takes it away from the search field; the keyboard is then
    // hidden 50 ms later by the runnable. This needs the fragment's view to exist.
    view!!.findViewById<FrameLayout>(ElementIds.search_fragment_container).requestFocus()

    activity?.let {
      val view = it.currentFocus
      // If nothing has focus, no runnable is posted and the keyboard is left as it is.
      view?.postDelayed(runnable, 50)
    }
  }

  internal fun clearSearchText() {
    activity?.findViewById<SearchView>(SdkR.id.top_searchview)?.setQuery("", false)
  }

  override fun onConnectionAvailable() {
    // Availability goes only to children that are currently added, while loss below is sent to any
    // child still referenced.
    if (categoriesFragment?.isAdded() == true) {
      categoriesFragment?.onConnectionAvailable()
    }

    if (searchResultsFragment?.isAdded() == true) {
      searchResultsFragment?.onConnectionAvailable()
    }
  }

  override fun onConnectionLost() {
    categoriesFragment?.onConnectionLost()
    searchResultsFragment?.onConnectionLost()
  }

  override fun onDestroy() {
    // Dropping the references before super means a recreated fragment relies only on the saved
    // state.
    categoriesFragment = null
    searchResultsFragment = null
    super.onDestroy()
  }
}
