/*
 * Shows one library tab as a RecyclerView list whose rows are rebuilt from three fields: the item
 * list, the grouping flag and the edit-mode flag. The host pushes state through the public
 * setters, and setDataSet, setGroupingByPublication and toggleEditMode each call adapter.refresh,
 * which flattens the items into rows and rebinds the whole list. Taps go out through the issues
 * listener or straight to the parent LibraryFragment. The view setters look their views up by id,
 * so they do nothing while the fragment has no view.
 */
package com.calnovo.baseapplication.common.presentation.library.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.base.presentation.common.library.model.IssueItem
import app.core.base.presentation.common.library.model.LibraryItem
import app.library.model.DownloadStatus
import com.calnovo.baseapplication.common.presentation.library.view.EmptyLibraryCheck
import com.calnovo.baseapplication.common.presentation.library.view.LibraryBulkActionsListener
import com.calnovo.baseapplication.common.presentation.library.view.LibraryIssuesListener
import com.clean.eating.R

/**
 * One library tab: its items (grouped under their publication when asked), pull to refresh, the
 * empty and error views, and selection in edit mode. Item actions go to the library screen.
 */
class LibraryTabFragment : Fragment(), EmptyLibraryCheck {
    /**
     * Read back from the arguments that newInstance fills with the tab's name; null when the
     * fragment has no arguments or no tab entry, and computed once on first access.
     */
    val libraryTabId: LibraryTab? by lazy { arguments?.getString(ARG_TAB)?.let { LibraryTab.valueOf(it) } }
    /**
     * The last list given to setDataSet; refresh, isEmptyLibrary and the header click lookup all
     * read it.
     */
    private var items: List<LibraryItem> = emptyList()
    private var grouping = false
    private var editMode = false
    private var issuesListener: LibraryIssuesListener? = null
    private var bulkActionsListener: LibraryBulkActionsListener? = null
    /**
     * Created with the fragment rather than with its view, so the rows outlive a view recreation;
     * onCreateView attaches it to each new RecyclerView.
     */
    private val adapter = RowsAdapter()

    /**
     * The tab must be a child fragment of LibraryFragment; the cast runs on every access, that is,
     * when an action button is tapped.
     */
    private val library get() = parentFragment as LibraryFragment

    /**
     * Listeners are read at tap time through ?., so setting them after the view exists still
     * works, and a missing one makes the gesture do nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_library_tab, container, false).apply {
            findViewById<RecyclerView>(R.id.library_tab_list).let {
                it.layoutManager = LinearLayoutManager(context)
                it.adapter = adapter
            }
            // SwipeRefreshLayout turns its spinner on by itself on a pull, so the host must end it
            // with showLoading(false) or hideLoading after fetching.
            findViewById<SwipeRefreshLayout>(R.id.library_tab_refresh).setOnRefreshListener { issuesListener?.fetchItems() }
            findViewById<View>(R.id.library_tab_empty_action).setOnClickListener { issuesListener?.goBackToShop() }
            findViewById<View>(R.id.library_tab_retry).setOnClickListener { issuesListener?.fetchItems() }
        }

    /**
     * Null before onCreateView and after the view is destroyed; the view setters below then change
     * nothing, while the field setters still store their state.
     */
    private fun <T : View> find(id: Int): T? = view?.findViewById(id)

    fun setLibraryIssuesListener(listener: LibraryIssuesListener) {
        issuesListener = listener
    }

    fun setLibraryBulkActionsListener(listener: LibraryBulkActionsListener) {
        bulkActionsListener = listener
    }

    /**
     * Null counts as an empty list; any error view is hidden, but the empty view stays as it was,
     * since showEmptyView and hideEmptyView govern it.
     */
    fun setDataSet(dataSet: List<LibraryItem>?) {
        items = dataSet.orEmpty()
        find<View>(R.id.library_tab_error)?.visibility = View.GONE
        adapter.refresh()
    }

    fun setGroupingByPublication(grouping: Boolean) {
        this.grouping = grouping
        adapter.refresh()
    }

    fun toggleEditMode(enabled: Boolean) {
        editMode = enabled
        adapter.refresh()
    }

    fun toggleSwipeToRefresh(enable: Boolean) {
        find<SwipeRefreshLayout>(R.id.library_tab_refresh)?.isEnabled = enable
    }

    fun showLoading(show: Boolean) {
        find<SwipeRefreshLayout>(R.id.library_tab_refresh)?.isRefreshing = show
    }

    fun hideLoading() = showLoading(false)

    fun clear() = setDataSet(null)

    /**
     * The error view stays up until the next setDataSet or clear hides it.
     */
    private fun showError(message: Int) {
        find<TextView>(R.id.library_tab_error_message)?.setText(message)
        find<View>(R.id.library_tab_error)?.visibility = View.VISIBLE
    }

    fun onNetworkError() = showError(R.string.network_error)

    fun onUnexpectedError() = showError(R.string.unexpected_error)

    /**
     * Because iconResId follows a defaulted parameter, a caller that skips message must name
     * iconResId; the action button shown here calls goBackToShop.
     */
    fun showEmptyView(title: String, message: String = "", iconResId: Int, showActions: Boolean = false) {
        find<TextView>(R.id.library_tab_empty_title)?.text = title
        find<TextView>(R.id.library_tab_empty_message)?.text = message
        find<ImageView>(R.id.library_tab_empty_icon)?.setImageResource(iconResId)
        find<View>(R.id.library_tab_empty_action)?.visibility = if (showActions) View.VISIBLE else View.GONE
        find<View>(R.id.library_tab_empty)?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        find<View>(R.id.library_tab_empty)?.visibility = View.GONE
    }

    /**
     * True before the first data set arrives and after clear, whatever the rows show.
     */
    override fun isEmptyLibrary() = items.isEmpty()

    /** Rows: a publication's name above its issues when grouping, then each item. */
    private inner class RowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Mixes String headers with LibraryItem rows; the view type and the binding tell them
        // apart by that type alone.
        private var rows: List<Any> = emptyList()

        fun refresh() {
            rows = if (grouping) {
                // groupBy keeps first-seen key order and item order, so issues A and C of Clean
                // Eating with B of Green Kitchen between them give Clean Eating, A, C, Green
                // Kitchen, B.
                items.groupBy { (it as? IssueItem)?.publicationName.orEmpty() }.flatMap { (name, group) -> listOf<Any>(name) + group }
            } else {
                items
            }
            // Rows can gain or lose headers, so the whole list is rebound rather than diffed.
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = if (rows[position] is String) HEADER else ITEM

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The header layout's root must be a TextView, because onBindViewHolder casts itemView
            // to one.
            val layout = if (viewType == HEADER) R.layout.item_library_header else R.layout.item_library_issue
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            val view = holder.itemView
            if (row is String) {
                (view as TextView).text = row
                // The header's publication id comes from the first IssueItem in items with that
                // name, which grouping placed under this header.
                val issue = items.filterIsInstance<IssueItem>().first { it.publicationName == row }
                view.setOnClickListener { issuesListener?.onPublicationClicked(issue.publicationId, row) }
                return
            }
            val item = row as LibraryItem
            // No change listener is set here; the check mark is reset from item.isSelected on
            // every bind.
            view.findViewById<CheckBox>(R.id.library_item_selected).apply {
                visibility = if (editMode) View.VISIBLE else View.GONE
                isChecked = item.isSelected
            }
            view.setOnClickListener { issuesListener?.onClickItem(item) }
            val bookmark = item.bookmarkItem
            val actions = listOf(R.id.library_item_download, R.id.library_item_archive, R.id.library_item_delete, R.id.library_item_cancel)
                .map { view.findViewById<Button>(it) }
            // Holders are recycled, so all four buttons are hidden first and each bind shows only
            // the ones its own item needs.
            actions.forEach { it.visibility = View.GONE }
            // Bookmark rows end here with a title and an issue id and no buttons, before the
            // IssueItem cast below, which any other item must pass.
            if (bookmark != null) {
                view.findViewById<TextView>(R.id.library_item_title).text = bookmark.title
                view.findViewById<TextView>(R.id.library_item_status).text = getString(R.string.library_bookmark_in_issue, bookmark.issueId)
                return
            }
            val issue = item as IssueItem
            view.findViewById<TextView>(R.id.library_item_title).text = getString(R.string.library_item_title, issue.publicationName, issue.name)
            view.findViewById<TextView>(R.id.library_item_status).text = when (issue.downloadStatus) {
                // Progress is truncated: 42.7 shows as 42.
                DownloadStatus.Downloading -> getString(R.string.library_item_downloading, issue.downloadProgress.toInt())
                DownloadStatus.Completed -> getString(R.string.library_item_downloaded, issue.size)
                DownloadStatus.Queued -> getString(R.string.library_item_queued)
                DownloadStatus.Failed -> getString(R.string.library_item_failed)
                DownloadStatus.ForbiddenByPreferences -> getString(R.string.library_item_forbidden)
                DownloadStatus.NotDownloaded -> ""
            }
            // In edit mode only the checkbox and the status are shown, with no action buttons.
            if (editMode) return
            // The order follows the id list above: download, archive, delete, cancel; reordering
            // one list without the other swaps their actions.
            val (download, archive, delete, cancel) = actions
            // Queued or downloading gets cancel, completed gets delete (remove for a checkout
            // issue), and not downloaded, failed or forbidden get download; archive shows in every
            // case.
            when (issue.downloadStatus) {
                DownloadStatus.Queued, DownloadStatus.Downloading -> cancel.show { issuesListener?.onCancelDownloadingIssue(issue) }
                DownloadStatus.Completed -> delete.show {
                    if (issue.isCheckout) library.onRemoveEntitlementViewClicked(issue) else library.onDeleteEntitlementViewClicked(issue)
                }
                else -> download.show { library.onDownloadEntitlementViewClicked(issue) }
            }
            // Label and flag flip together: an archived issue shows unarchive and passes false.
            archive.setText(if (issue.isArchived) R.string.library_item_unarchive else R.string.library_item_archive)
            archive.show { library.onArchiveEntitlementViewClicked(issue, !issue.isArchived) }
        }

        // setOnClickListener replaces the previous listener, so a recycled button never keeps
        // another item's action.
        private fun Button.show(onClick: () -> Unit) {
            visibility = View.VISIBLE
            setOnClickListener { onClick() }
        }
    }

    companion object {
        private const val ARG_TAB = "tab"
        private const val HEADER = 0
        private const val ITEM = 1

        /**
         * Stores the tab's name, which libraryTabId turns back into a LibraryTab.
         */
        fun newInstance(tab: LibraryTab) = LibraryTabFragment().apply { arguments = Bundle().apply { putString(ARG_TAB, tab.name) } }
    }
}
