/*
 * Loads a drawable resource and tints it with a color resource.
 */
package app.core.presentation.common.view.utils.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object IconTintUtils {
    /**
     * mutate gives the drawable its own state, so the tint does not reach other uses of the same
     * resource; the result is null when no drawable loads.
     */
    fun tintIcon(context: Context, @DrawableRes iconRes: Int, colorRes: Int): Drawable? =
        ContextCompat.getDrawable(context, iconRes)?.mutate()?.let {
            DrawableCompat.wrap(it).apply { DrawableCompat.setTint(this, ContextCompat.getColor(context, colorRes)) }
        }
}
