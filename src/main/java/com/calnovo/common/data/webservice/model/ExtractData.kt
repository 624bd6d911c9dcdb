package com.calnovo.common.data.webservice.model

import com.calnovo.common.domain.exception.CalnovoErrorType
import com.calnovo.common.domain.exception.CalnovoException
import com.google.gson.JsonParser
import retrofit2.Response

/**
 * The body of a successful answer; an HTTP error becomes a CalnovoException carrying the server's
 * message.
 */
@Throws(CalnovoException::class)
fun <T> extractData(response: Response<T>): T {
    val body = response.body()
    if (response.isSuccessful && body != null) return body
    val error = response.errorBody()?.string().orEmpty()
    val message = runCatching { JsonParser.parseString(error).asJsonObject.get("message").asString }.getOrDefault(error)
    throw CalnovoException(CalnovoErrorType.HttpError(response.code(), message))
}
