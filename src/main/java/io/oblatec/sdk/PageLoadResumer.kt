package io.oblatec.sdk

import io.oblatec.internal.logging.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the suspended page-load continuation only while it remains active.
 */
internal class PageLoadResumer(private val continuation: Continuation<Unit>) {
    /** Waits 500 ms before resuming the suspended caller. */
    suspend operator fun invoke() {
        // A cancelled caller is not resumed, and the 500 ms wait is skipped.
        if (continuation.context.isActive) {
            delay(500)
            // Resuming an already resumed continuation throws IllegalStateException, so this is
            // logged rather than allowed to propagate.
            try {
                continuation.resume(Unit)
            } catch (e: Exception) {
                Logger.instance.w(e)
            }
        }
    }
}
