package app.core.base.presentation.common.ui.view

import android.view.View
import androidx.fragment.app.Fragment
import com.calnovo.baseapplication.initialization.presentation.view.CalnovoApplication
import com.calnovo.core.presentation.base.presenter.BasePresenter
import com.clean.eating.R
import com.google.android.material.snackbar.Snackbar

/**
 * A screen fragment: its presenter, the application component, and one snackbar at a time.
 */
abstract class BaseFragment : Fragment() {
    abstract val presenter: BasePresenter
    private var snackbar: Snackbar? = null

    open fun initializeInjector() {}

    open fun trackScreen(vararg params: String?) {}

    fun applicationComponent() = (requireActivity().application as CalnovoApplication).applicationComponent

    /** Hides the layout's error view (id error_view), if it has one. */
    fun hideErrorView() {
        view?.findViewById<View>(R.id.error_view)?.visibility = View.GONE
    }

    fun clearSnackBar() {
        snackbar?.dismiss()
        snackbar = null
    }

    /** Shown for duration seconds; with an action, until the action or the next message. */
    fun showSnackbar(message: String, actionText: String? = null, listener: View.OnClickListener? = null, duration: Int = 4) {
        val anchor = view ?: return
        clearSnackBar()
        snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_INDEFINITE).apply {
            if (actionText != null && listener != null) setAction(actionText, listener) else setDuration(duration * 1000)
            show()
        }
    }
}
