/*
 * Models an outcome as Success or Failure; the Nothing types let either one fit any Result.
 */
package io.oblatec.internal.result

/** Outcome of an operation: a [Success] with its value, or a [Failure] with its error. */
sealed class Result<out T, out E>

data class Success<out T>(val value: T) : Result<T, Nothing>()

class Failure<out E>(errorType: E) : Result<Nothing, E>() {
    val error: E = errorType
}
