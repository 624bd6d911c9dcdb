/*
 * Extension helpers for the library fragment: alert dialog builders that share a cancel listener,
 * search view wiring, and click listener factories. The builders return null when the fragment has
 * no activity. Only the remove-checkout builder adds a title, a message and a cancel button.
 * Search wiring sends each query to querySubmitCallback and hides the filter and edit actions when
 * the search opens. Both the close listener and the menu item's collapse call
 * onLibrarySearchViewCollapsed. searchCloseListener shows those actions again.
 */
package com.calnovo.baseapplication.common.presentation.library.view.fragment

import android.content.DialogInterface
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.calnovo.baseapplication.common.presentation.library.view.LibraryIssuesListener
import com.calnovo.baseapplication.common.presentation.library.view.LibraryView
import com.calnovo.sdk.domain.model.external.Bookmark
import com.clean.eating.R

// The library screen's dialogs and search helpers.

private fun Fragment.buildDialog(dialogCancelListener: DialogInterface.OnCancelListener): AlertDialog? =
    activity?.let { AlertDialog.Builder(it).setOnCancelListener(dialogCancelListener).create() }

/**
 * This builder and the next two give the same bare dialog; the caller fills in the content.
 */
fun Fragment.buildDeletionDialog(dialogCancelListener: DialogInterface.OnCancelListener) = buildDialog(dialogCancelListener)

fun Fragment.buildBulkDeletionDialog(dialogCancelListener: DialogInterface.OnCancelListener) = buildDialog(dialogCancelListener)

fun Fragment.buildBookmarkDeletionDialog(dialogCancelListener: DialogInterface.OnCancelListener) = buildDialog(dialogCancelListener)

fun Fragment.buildRemoveCheckoutDialog(dialogCancelListener: DialogInterface.OnCancelListener) = buildDialog(dialogCancelListener)?.apply {
    setTitle(getString(R.string.library_remove_checkout_title))
    setMessage(getString(R.string.library_remove_checkout_message))
    // The button calls dialog.cancel(), so it reaches the same dialogCancelListener as a back
    // press.
    setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener)
}

/** Cancels the dialog, which reaches its cancel listener. */
val Fragment.cancelListener: DialogInterface.OnClickListener
    get() = DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }

/**
 * Each query change (and submit) goes to the callback; opening the search clears any search reset.
 * Closing it from the action bar (its collapse arrow, or back) tells the screen, as the close button does.
 */
fun SearchView.initializeForLibrary(menu: Menu, searchHintId: Int, querySubmitCallback: (String) -> Unit,
                                     libraryIssuesListener: LibraryIssuesListener) {
    queryHint = context.getString(searchHintId)
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            querySubmitCallback(query)
            // Returning true marks the submit as handled by this code. The callback already got
            // this text from onQueryTextChange, so it sees the same string twice.
            clearFocus()
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Runs on each edit, including programmatic ones: setQuery("", false) in
            // searchCloseListener sends "" here.
            querySubmitCallback(newText)
            return true
        }
    })
    setOnCloseListener {
        libraryIssuesListener.onLibrarySearchViewCollapsed()
        // Returning false lets the SearchView finish its own close.
        false
    }
    setOnSearchClickListener {
        // Nothing in this function shows these items again; searchCloseListener does.
        menu.findItem(R.id.filter_action)?.isVisible = false
        menu.findItem(R.id.edit_action)?.isVisible = false
    }
    // With no search_action item, no expand listener is set and collapses go unreported. Returning
    // true from both callbacks lets expand and collapse go ahead.
    menu.findItem(R.id.search_action)?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem) = true

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            // collapseActionView in searchCloseListener can also land here, so one close can run
            // onLibrarySearchViewCollapsed more than once.
            libraryIssuesListener.onLibrarySearchViewCollapsed()
            return true
        }
    })
}

/** Empties and closes the search, brings back the other actions and tells the screen. */
fun searchCloseListener(searchView: SearchView, libraryIssuesListener: LibraryIssuesListener, menu: Menu, searchMenuItem: MenuItem,
                        filterAction: MenuItem?, editAction: MenuItem?) = View.OnClickListener {
    // If initializeForLibrary wired this view, clearing without submit sends "" to the query
    // callback before the view collapses.
    searchView.setQuery("", false)
    searchView.isIconified = true
    searchMenuItem.collapseActionView()
    filterAction?.isVisible = true
    editAction?.isVisible = true
    libraryIssuesListener.onLibrarySearchViewCollapsed()
}

/**
 * libraryView must be a LibraryFragment, because the click handler casts it to reach its
 * presenter. The cast runs on click, not when the listener is built.
 */
fun bookmarksDeletionListener(bookmarkItems: List<Bookmark>, libraryView: LibraryView) =
    DialogInterface.OnClickListener { _, _ -> (libraryView as LibraryFragment).presenter.deleteBookmarks(bookmarkItems) }
