/*
 * Base for operations that run on a given dispatcher and report thrown exceptions as a Failure
 * instead of throwing them.
 */
package io.oblatec.internal.usecase

import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Runs [execute] on [dispatcher]; an exception it throws becomes a Failure. */
abstract class CoroutineUseCase<P, R>(private val dispatcher: CoroutineDispatcher) {
    abstract suspend fun execute(params: P): Result<R, Throwable>

    suspend operator fun invoke(params: P): Result<R, Throwable> = withContext(dispatcher) {
        try {
            execute(params)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Failure(e)
        }
    }
}
