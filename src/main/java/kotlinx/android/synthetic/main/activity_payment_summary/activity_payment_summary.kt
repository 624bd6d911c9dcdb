// Hand-written stand-in for kotlin-android-extensions' synthetic package of res/layout/activity_payment_summary.xml
@file:Suppress("ObjectPropertyName", "unused", "PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.activity_payment_summary

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.clean.eating.R
import kotlinx.android.synthetic.SyntheticViews.find

/**
 * Each property is a getter, so its lookup through find on the activity runs again on every
 * access; the names match the layout ids one for one.
 */
val Activity.add_payment_button get() = find<Button>(this, R.id.add_payment_button)
val Activity.btn_update get() = find<Button>(this, R.id.btn_update)
val Activity.btn_delete get() = find<Button>(this, R.id.btn_delete)
val Activity.empty_state_view_cta_b get() = find<Button>(this, R.id.empty_state_view_cta_b)
/**
 * The containers here are declared as LinearLayout and the buttons as Button, so callers get those
 * types without casting.
 */
val Activity.payment_method_call_to_action_root get() = find<LinearLayout>(this, R.id.payment_method_call_to_action_root)
val Activity.error_view get() = find<LinearLayout>(this, R.id.error_view)
val Activity.payment_summary_root get() = find<LinearLayout>(this, R.id.payment_summary_root)
val Activity.progress_bar get() = find<ProgressBar>(this, R.id.progress_bar)
val Activity.second_row get() = find<LinearLayout>(this, R.id.second_row)
val Activity.tv_address get() = find<TextView>(this, R.id.tv_address)
val Activity.tv_city get() = find<TextView>(this, R.id.tv_city)
val Activity.tv_state get() = find<TextView>(this, R.id.tv_state)
val Activity.tv_country get() = find<TextView>(this, R.id.tv_country)
val Activity.tv_payment_method get() = find<TextView>(this, R.id.tv_payment_method)
/**
 * The first and second rows each have a label view and an item view; second_row is a separate
 * LinearLayout id.
 */
val Activity.tv_first_row_label get() = find<TextView>(this, R.id.tv_first_row_label)
val Activity.tv_first_row_item get() = find<TextView>(this, R.id.tv_first_row_item)
val Activity.tv_second_row_label get() = find<TextView>(this, R.id.tv_second_row_label)
val Activity.tv_second_row_item get() = find<TextView>(this, R.id.tv_second_row_item)
