/*
 * Finishes an activity held through a weak reference. When a result code is given, it first sets
 * that result with the boolean extras. If the activity was collected, nothing happens.
 */
package app.navigation

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference

open class ActivityScreenCloser(activity: Activity) : ScreenCloser {
    protected val activity: WeakReference<Activity>

    init {
        this.activity = WeakReference(activity)
    }

    override fun closeScreen(resultCode: Int?, extras: HashMap<String, Boolean>?) {
        val intent = Intent()

        // Null or empty extras leave the result intent without extras.
        extras?.takeIf { it.isNotEmpty() }?.run {
            for (extra in this) {
                intent.putExtra(extra.key, extra.value)
            }
        }

        resultCode?.run { activity.get()?.setResult(this, intent) }
        activity.get()?.finish()
    }
}
