/*
 * Decides, after each failed fetch, whether the caller should try again, and suspends for the wait
 * before it answers. It counts delayed retries for its whole lifetime, so one instance serves one
 * series of attempts.
 */
package io.oblatec.internal.network

import io.oblatec.internal.device.ConnectivityUtils
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.result.Failure
import io.oblatec.sdk.internal.data.domain.ErrorType
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Decides whether a failed fetch is tried again. Offline, it waits until [networkMonitor] reports a
 * connection; a server error (5xx) or a failed connection is retried after a growing delay, at most
 * [maxRetries] times; anything else is not retried.
 */
class RetryManager(
    private val networkMonitor: NetworkMonitor,
    private val maxRetries: Int = 3,
    private val baseDelayMillis: Long = 1000,
) {
    /**
     * Delayed retries used so far; it is never reset, and waits for the network do not add to it.
     */
    private var attempts = 0

    /** The delay waited before the last retry; 0 after a wait for the network. */
    var lastDelayMillis = 0L
        private set

    suspend fun retryFetch(result: Failure<ErrorType>, targetString: String): Boolean {
        val error = result.error
        if (error is ErrorType.NetworkError && !ConnectivityUtils.isNetworkConnected(networkMonitor.context)) {
            Logger.instance.i("$targetString: waiting for the network")
            lastDelayMillis = 0
            // Suspends until the network callback fires; a callback that comes after cancellation,
            // or a second callback, is ignored through the isActive check.
            suspendCancellableCoroutine { continuation ->
                networkMonitor.registerNetworkCallback { if (continuation.isActive) continuation.resume(Unit) }
            }
            return true
        }
        val retriable = error is ErrorType.NetworkError || (error is ErrorType.ServerError && error.code in 500..599)
        if (!retriable || attempts >= maxRetries) return false
        // The delay doubles with each retry: with the defaults the waits are 1000, 2000 and 4000
        // ms, and a fourth call returns false.
        val wait = baseDelayMillis shl attempts++
        lastDelayMillis = wait
        Logger.instance.i("$targetString: retry $attempts of $maxRetries in $wait ms")
        delay(wait)
        return true
    }
}
