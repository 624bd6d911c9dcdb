// Stand-in for the reader SDK's (the maker's, not to be had here) UI helper: whether the device is a tablet.
package com.calnovo.sdk.presentation.common.util

import android.content.Context
import com.calnovo.sdk.R

object UIUtilsSDK {
    fun isTablet(context: Context?) = context?.resources?.getBoolean(R.bool.isTablet) == true
}
