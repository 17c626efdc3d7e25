/*
 * Request failures as a sealed Throwable hierarchy, so a when over them is exhaustive.
 */
package io.oblatec.sdk.internal.data.domain

import okhttp3.ResponseBody

/** Why a request failed; a Throwable so it can travel as a Failure's error. */
sealed class ErrorType(message: String? = null, cause: Throwable? = null) : Throwable(message, cause) {
    /**
     * The message reads like HTTP 503, and the error body is kept for later reading.
     */
    class ServerError(val code: Int, val errorBody: ResponseBody?) : ErrorType("HTTP $code")
    class NetworkError(cause: Throwable? = null) : ErrorType(cause?.message, cause)
    class NoFill : ErrorType("No fill")
    class UnknownError(cause: Throwable? = null) : ErrorType(cause?.message, cause)
}
