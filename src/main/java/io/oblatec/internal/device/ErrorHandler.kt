/*
 * Classifies a failed fetch and decides whether it ends with a Failure or is handed to the retry
 * logic. Server errors 400, 401, 403 and 404 parse the body into AppConfigError, log it, and
 * return at once with no retry. Server 5xx codes, unmatched server codes and every non-server
 * error are logged where applicable, then passed to RetryManager.retryFetch. A false answer
 * returns the original error as a Failure, and a true answer returns null.
 */
package io.oblatec.internal.device

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.RetryManager
import io.oblatec.internal.result.Failure
import io.oblatec.sdk.internal.data.domain.ErrorType
import okhttp3.ResponseBody

object ErrorHandler {
    /**
     * Error body shape that Gson maps from the error_code and error fields; extending Throwable
     * lets it travel inside a Failure.
     */
    data class AppConfigError(
        @Expose
        @SerializedName("error_code")
        val code: Int?,
        @Expose
        @SerializedName("error")
        override val message: String?
    ) : Throwable()

    /**
     * Returns null when there is no body or the converter throws; the exception is only logged as
     * a warning.
     */
    internal fun parseError(networkManager: NetworkManager, errorBody: ResponseBody?): AppConfigError? {
        val converter = networkManager.converter(AppConfigError::class.java)
        return try {
            errorBody?.let { converter.convert(it) }
        } catch (e: Exception) {
            Logger.instance.w(e, e.message)
            null
        }
    }

    suspend fun processError(
        result: Failure<ErrorType>,
        retryManager: RetryManager,
        networkManager: NetworkManager,
        targetString: String
    ): Failure<Throwable>? {
        when (result.error) {
            is ErrorType.ServerError -> {
                when (result.error.code) {
                    // These codes end here and never reach retryFetch.
                    400, 401, 403, 404 -> {
                        val error = parseError(networkManager, result.error.errorBody)
                        // 401/403 get a hint about the app key.
                        val code = result.error.code
                        val authHint =
                            if (code == 401 || code == 403) {
                                " - verify your OblatecSDK app key is valid and authorized " +
                                    "for this bundle"
                            } else {
                                ""
                            }
                        return if (error != null) {
                            error.message?.let { Logger.instance.w(it) }
                            Logger.instance.w(
                                "$targetString rejected by server (HTTP ${result.error.code}, " +
                                    "code=${error.code})$authHint"
                            )
                            Failure(errorType = error)
                        } else {
                            Logger.instance.w(
                                "$targetString rejected by server (HTTP ${result.error.code}) " +
                                    "with no parseable body$authHint"
                            )
                            // A missing or unparseable body yields UnknownError, so the HTTP code
                            // is dropped from the result.
                            Failure(ErrorType.UnknownError())
                        }
                    }
                    in 500..599 -> {
                        Logger.instance.d("General error")
                        Logger.instance.w("$targetString server error (HTTP ${result.error.code})")
                        // The body is parsed only to log its message; retryFetch still decides the
                        // outcome.
                        val error = parseError(networkManager, result.error.errorBody)
                        error?.let {
                            it.message?.let { message -> Logger.instance.w(message) }
                        }
                    }
                }
            }

            else -> {
                // Network errors go to the retry without extra logging.
                if (result.error !is ErrorType.NetworkError) {
                    Logger.instance.w("General error")
                    Logger.instance.w(
                        "Unexpected error while fetching $targetString: " +
                            "${result.error.javaClass.simpleName}: ${result.error.message}"
                    )
                }
            }
        }
        // Reached for 5xx, for server codes outside both branches such as 409, and for any
        // non-server error.
        val retry = retryManager.retryFetch(result, targetString)
        if (!retry) {
            return Failure(errorType = result.error)
        }
        // Null means retryFetch returned true, so the caller gets no final failure.
        return null
    }
}
