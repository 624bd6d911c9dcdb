/*
 * Adds one bottom offset under each RecyclerView row, the last one included, with the dimension
 * resolved to pixels once at construction.
 */
package com.calnovo.common.presentation.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * The same margin below every row.
 */
class MarginItemDecoration(context: Context, @DimenRes marginRes: Int) : RecyclerView.ItemDecoration() {
    private val margin = context.resources.getDimensionPixelSize(marginRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the bottom is set; the other sides keep what RecyclerView passes in.
        outRect.bottom = margin
    }
}
