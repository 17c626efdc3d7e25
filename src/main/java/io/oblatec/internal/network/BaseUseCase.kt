/*
 * Base for suspending operations called like functions; subclasses implement execute and may pass
 * results through wrapResult to log failures at debug level.
 */
package io.oblatec.internal.network

import io.oblatec.internal.logging.Logger
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result

/** A use case run as `useCase(params)`. */
abstract class BaseUseCase<P, R> {
    abstract suspend fun execute(params: P): R

    suspend operator fun invoke(params: P): R = execute(params)

    /** Logs a failed [result] under [name] and hands it on unchanged. */
    protected fun <T, E> wrapResult(name: String, result: Result<T, E>): Result<T, E> {
        if (result is Failure) Logger.instance.d("$name request failed: ${result.error}")
        return result
    }
}
