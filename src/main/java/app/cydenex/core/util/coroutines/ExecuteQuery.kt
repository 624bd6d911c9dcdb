package app.cydenex.core.util.coroutines

import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoException
import retrofit2.HttpException
import java.io.IOException

/**
 * Runs an API call; I/O and HTTP failures reach the caller as CalnovoException.
 */
suspend fun <T> executeQuery(block: suspend () -> T): T = try {
    block()
} catch (e: IOException) {
    throw CalnovoException(CalnovoErrorType.NetworkError(e.message))
} catch (e: HttpException) {
    throw CalnovoException(CalnovoErrorType.HttpError(e.code(), e.message()))
}
