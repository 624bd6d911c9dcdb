package com.calnovo.common.domain.exception

/**
 * Why a call or a download failed.
 */
sealed class CalnovoErrorType(message: String? = null) : Exception(message) {
    /** The server could not be reached. */
    class NetworkError(message: String?) : CalnovoErrorType(message)

    /** The server answered with an HTTP error code. */
    class HttpError(val code: Int, message: String?) : CalnovoErrorType(message)

    /** A checkout issue can no longer be read offline. */
    class CheckoutExpiredException : CalnovoErrorType()

    /** The user's preference forbids downloading over mobile data. */
    class MobileDataDownloadNotAllowed : CalnovoErrorType()
}
