// Stand-in for the reader SDK's (the maker's, not to be had here) string helper.
package com.calnovo.sdk.utils

object StringUtils {
    fun isEmptyOrNull(value: String?) = value.isNullOrEmpty()
}
