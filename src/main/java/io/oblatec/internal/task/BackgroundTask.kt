/*
 * Base for operations that switch to the given dispatcher, run doInBackground there and return its
 * result in the caller's context.
 */
package io.oblatec.internal.task

import io.oblatec.internal.result.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Runs [doInBackground] on [dispatcher], called as `task()`. */
abstract class BackgroundTask<R>(private val dispatcher: CoroutineDispatcher) {
    abstract suspend fun doInBackground(): Result<R, Throwable>

    suspend operator fun invoke(): Result<R, Throwable> = withContext(dispatcher) { doInBackground() }
}
