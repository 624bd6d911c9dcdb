/*
 * A Toolbar that installs itself as an AppCompat activity's support action bar, then forwards
 * up-button, home-button and title changes to that bar.
 */
package com.calnovo.common.presentation.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * The app's toolbar, set up as its activity's action bar.
 */
class CalnovoToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {
    /**
     * Null until setupActionBar runs; until then the three setters do nothing.
     */
    private var activity: AppCompatActivity? = null

    fun setupActionBar(activity: AppCompatActivity) {
        this.activity = activity
        activity.setSupportActionBar(this)
    }

    fun setDisplayHomeAsUpEnabled(enabled: Boolean) {
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    fun setHomeButtonEnabled(enabled: Boolean) {
        activity?.supportActionBar?.setHomeButtonEnabled(enabled)
    }

    fun setToolbarTitle(title: String) {
        activity?.supportActionBar?.title = title
    }
}
