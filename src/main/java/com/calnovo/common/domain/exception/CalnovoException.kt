/*
 * Wraps a CalnovoErrorType, taking its message and keeping it as the cause.
 */
package com.calnovo.common.domain.exception

class CalnovoException(val errorType: CalnovoErrorType) : Exception(errorType.message, errorType)
