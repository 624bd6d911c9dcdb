/*
 * Builds one full-width row per entry of the option list, using each entry as that row's view
 * type. The row's button is created in onCreateViewHolder with the form as its listener. Binding
 * adds nothing, since the button carries no per-position data.
 */
package app.reader.base.core.presentation.authentication.view.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calnovo.baseapplication.common.presentation.authentication.view.custom.AuthenticationFormView
import com.calnovo.baseapplication.common.presentation.authentication.view.custom.FacebookAuthButton

/**
 * One row per extra sign-in option (view types from SignUpPresenter.toViewType).
 */
class AuthOptionsAdapter(
    private val context: Context,
    private val extraAuthOptions: List<Int>,
    private val listener: AuthenticationFormView,
    sourceScreen: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = extraAuthOptions.size

    /**
     * Each list entry is itself the view type, so the entries [FACEBOOK] give a single row of type
     * 1.
     */
    override fun getItemViewType(position: Int) = extraAuthOptions[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val button: View = when (viewType) {
            // Any type other than FACEBOOK throws when its row is created, and that includes NONE.
            FACEBOOK -> FacebookAuthButton(context, listener)
            else -> throw IllegalArgumentException("No sign-in option of type $viewType")
        }
        button.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // An anonymous holder is enough here because onBindViewHolder does no work.
        return object : RecyclerView.ViewHolder(button) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit

    /**
     * Gives the index of the first entry equal to the type, or -1 when there is none; for example,
     * FACEBOOK in [1] gives 0.
     */
    fun getButtonPositionByType(viewType: Int) = extraAuthOptions.indexOf(viewType)

    companion object {
        const val NONE = -1
        const val FACEBOOK = 1
    }
}
