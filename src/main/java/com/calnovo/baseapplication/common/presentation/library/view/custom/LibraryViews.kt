/*
 * Holds two small widgets: a select-all checkbox that forwards its checked state to one listener,
 * and a ViewPager whose touch handling can be turned off. The checkbox forwards changes only while
 * a listener is attached.
 */
package com.calnovo.baseapplication.common.presentation.library.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.viewpager.widget.ViewPager

/**
 * "Select all" while editing the library.
 */
class LibrarySelectAllView(context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs) {
    interface OnLibrarySelectAllListener {
        fun onSelectAllChanged(selected: Boolean)
    }

    private var listener: OnLibrarySelectAllListener? = null

    fun setOnLibrarySelectAllListener(listener: OnLibrarySelectAllListener) {
        this.listener = listener
        // The lambda reads the field, and each call replaces the earlier checked-change listener.
        setOnCheckedChangeListener { _, checked -> this.listener?.onSelectAllChanged(checked) }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    /** Unchecked again, without telling the listener. */
    fun hide() {
        // The listener is detached before unchecking, so the reset goes unreported. After hide,
        // checking reports nothing until setOnLibrarySelectAllListener runs again.
        setOnCheckedChangeListener(null)
        isChecked = false
        visibility = View.GONE
    }
}

/**
 * A view pager whose swiping can be switched off.
 */
class SwipeLockableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var swipeable = true

    fun setSwipeable(swipeable: Boolean) {
        this.swipeable = swipeable
    }

    /**
     * When locked, both methods return false without calling super, so the pager neither takes
     * touches from its children nor pages on drags.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = swipeable && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = swipeable && super.onTouchEvent(ev)
}
