// Stand-in for the billing service's "update payment information" screen (not rebuilt here): it adds no
// method and ends at once with RESULT_CANCELED.
package billing

import android.app.Activity
import android.os.Bundle

class UpdatePaymentInfoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
