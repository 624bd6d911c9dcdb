/*
 * Serves as the base for authentication forms. On attach, the host context is kept as the listener
 * if it implements the callback interface. The subclass supplies the presenter and a map from text
 * keys to view ids. overrideTexts places each text either as an input layout's hint or as a
 * TextView's text.
 */
package authentication.signup.view

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.reader.base.core.domain.model.v3.TextViewRef
import com.calnovo.baseapplication.initialization.presentation.view.CalnovoApplication
import com.calnovo.core.presentation.base.presenter.BasePresenter
import com.google.android.material.textfield.TextInputLayout

/**
 * An authentication form; its host activity hears of the outcome.
 */
abstract class BaseAuthenticationFragment<P : BasePresenter> : Fragment() {

    /**
     * Outcomes reported to the host; the error callbacks carry a retry action for the host to run.
     */
    interface OnAuthenticationFragmentInteraction {
        fun authenticationSuccess()
        fun networkError(retry: () -> Unit)
        fun unexpectedError(retry: () -> Unit)
        fun authenticationError(message: String?)
        fun closeAuthenticationScreen()
    }

    var onAuthenticationFragmentInteraction: OnAuthenticationFragmentInteraction? = null

    abstract fun getPresenter(): P

    protected val presenter: P
        /**
         * The JvmName prevents a JVM signature clash between this getter and the abstract
         * getPresenter.
         */
        @JvmName("presenterProperty") get() = getPresenter()

    /** Which view shows each overridable text. */
    abstract val textViewRefs: Map<TextViewRef, Int>

    /**
     * Assumes the application is a CalnovoApplication, so the cast throws otherwise;
     * requireActivity also throws before attach.
     */
    fun applicationComponent() = (requireActivity().application as CalnovoApplication).applicationComponent

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves the listener null.
        onAuthenticationFragmentInteraction = context as? OnAuthenticationFragmentInteraction
    }

    /** Sets each given text on its view: the hint of an input layout, else the text. */
    fun overrideTexts(view: View, texts: Map<TextViewRef, String>) = texts.forEach { (ref, text) ->
        when (val target = textViewRefs[ref]?.let { view.findViewById<View>(it) }) {
            is TextInputLayout -> target.hint = text
            is TextView -> target.text = text
        }
    }
}
