/*
 * Schedules one delayed action in a caller's scope and keeps the job so it can be replaced or
 * cancelled.
 */
package io.oblatec.internal.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs one action after a delay; starting again or cancelling drops the pending one. */
internal interface AdTimer {
    fun start(scope: CoroutineScope, delayMillis: Long, action: () -> Unit)
    fun cancel()

    class Default : AdTimer {
        private var job: Job? = null

        override fun start(scope: CoroutineScope, delayMillis: Long, action: () -> Unit) {
            // Cancelling first keeps at most one pending action per timer.
            job?.cancel()
            job = scope.launch {
                delay(delayMillis)
                // The action runs in the scope's context after the delay, unless it was cancelled
                // first.
                action()
            }
        }

        override fun cancel() {
            job?.cancel()
            job = null
        }
    }
}
