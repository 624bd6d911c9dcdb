/*
 * Small view helpers: visibility, search view state, recursive enabling, page-change callbacks,
 * and progress dialog shortcuts for activities.
 */
package app.core.ui.extensions.view

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import app.reader.shared.ui.extensions.hideProgressDialog
import app.reader.shared.ui.extensions.showProgressDialog

object ViewUtils {
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * A SearchView counts as expanded when it is not iconified.
     */
    fun isSearchExpanded(searchView: SearchView) = !searchView.isIconified

    /** The view and everything in it stops taking input. */
    fun disable(view: View) = setEnabled(view, false)

    /** The view and everything in it takes input again. */
    fun enable(view: View) = setEnabled(view, true)

    /**
     * Recurses depth-first through every ViewGroup, so children at any depth change too.
     */
    private fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { setEnabled(group.getChildAt(it), enabled) } }
    }
}

object PagerUtils {
    fun addOnPageChangeListener(viewPager: ViewPager, onPageChanged: () -> Unit) =
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // The selected position is dropped; the callback only learns that a page was selected.
            override fun onPageSelected(position: Int) = onPageChanged()
        })
}

/**
 * Delegates to the shared showProgressDialog extension.
 */
fun AppCompatActivity.showProgress(cancelable: Boolean) = showProgressDialog(cancelable)

fun AppCompatActivity.hideProgress() = hideProgressDialog()
