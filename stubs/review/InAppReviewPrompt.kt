// Stand-in for the app store's in-app review dialog (Google Play's review flow, not served here): it shows the
// review request as a message and counts how often it was asked for.
package review

import android.content.Context
import android.widget.Toast
import com.clean.eating.R

class InAppReviewPrompt(private val context: Context) {
    var requests = 0
        private set

    fun show() {
        requests++
        Toast.makeText(context, R.string.review_request, Toast.LENGTH_LONG).show()
    }
}
