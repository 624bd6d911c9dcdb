/*
 * Base for the search screen's lists of strings: subclasses supply loadPage and emptyMessage, and
 * this class keeps the rows, page counter and load flags. onViewCreated calls reload, which clears
 * state and requests page 1; reaching the last row requests the next page until a short page ends
 * paging. Each load runs in the view's lifecycleScope and then shows the empty message, an error,
 * or nothing in search_list_message.
 */
package app.core.base.common.presentation.search.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ApplicationComponent
import com.calnovo.baseapplication.initialization.presentation.view.CalnovoApplication
import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoException
import com.clean.eating.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A list the search screen shows, loaded from the API page by page (the next page once the end is
 * reached). Offline it says so, and loads again when the connection is back.
 */
abstract class SearchListFragment : Fragment() {
  private val rows = mutableListOf<String>()
  private var page = 0
  private var lastPage = false
  private var loading = false
  private var failed = false
  private var loadJob: Job? = null
  /**
   * Rows show in the platform's simple_list_item_1, whose root is a TextView, which the cast in
   * onBindViewHolder relies on.
   */
  private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = rows.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      (holder.itemView as TextView).text = rows[position]
    }
  }

  protected val component: ApplicationComponent get() = (requireActivity().application as CalnovoApplication).applicationComponent

  /** The rows of a page (1 first); fewer than pageLimit means it was the last. */
  protected abstract suspend fun loadPage(page: Int): List<String>

  protected open val pageLimit = 20

  /** What the list shows when it is empty. */
  protected abstract val emptyMessage: Int

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.fragment_search_list, container, false).apply {
      findViewById<RecyclerView>(R.id.search_list).let { list ->
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
          override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // loadNextPage ignores calls while a load runs or after the last page, so repeated
            // scroll events at the end start one load.
            if (last == rows.size - 1) loadNextPage()
          }
        })
      }
    }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    reload()
  }

  /** A page of the previous query still loading is dropped. */
  protected fun reload() {
    loadJob?.cancel()
    // A cancelled job skips its own reset in finally, so loading is cleared here or the new load
    // would not start.
    loading = false
    rows.clear()
    page = 0
    lastPage = false
    adapter.notifyDataSetChanged()
    loadNextPage()
  }

  private fun loadNextPage() {
    // viewLifecycleOwner is only available while the view exists.
    if (loading || lastPage || view == null) return
    loading = true
    loadJob = viewLifecycleOwner.lifecycleScope.launch {
      try {
        val found = loadPage(page + 1)
        // Advanced only on success, so a failed page is asked for again with the same number. With
        // pageLimit 20, a page of 20 rows leaves paging open and one of 7 rows marks the last
        // page.
        page++
        lastPage = found.size < pageLimit
        rows.addAll(found)
        adapter.notifyDataSetChanged()
        failed = false
        showMessage(if (rows.isEmpty()) emptyMessage else null)
      } catch (e: CalnovoException) {
        failed = true
        // Only CalnovoException is caught; a NetworkError type shows network_error, any other type
        // shows unexpected_error.
        showMessage(if (e.errorType is CalnovoErrorType.NetworkError) R.string.network_error else R.string.unexpected_error)
      } finally {
        if (isActive) loading = false
      }
    }
  }

  private fun showMessage(message: Int?) {
    view?.findViewById<TextView>(R.id.search_list_message)?.apply {
      visibility = if (message == null) View.GONE else View.VISIBLE
      message?.let { setText(it) }
    }
  }

  /**
   * After a failed load the list starts over; otherwise the message is refreshed, replacing the
   * one onConnectionLost set.
   */
  fun onConnectionAvailable() = if (failed) reload() else showMessage(if (rows.isEmpty()) emptyMessage else null)

  fun onConnectionLost() = showMessage(R.string.network_error)
}
