package com.calnovo.base.app.presentation.common.extensions

/**
 * Keeps the first letter of the address's name and its domain: "reader@example.com" -> "r*****@example.com".
 */
fun String.maskEmail(): String {
    val at = indexOf('@')
    if (at <= 0) return this
    return take(1) + "*".repeat(at - 1) + substring(at)
}
