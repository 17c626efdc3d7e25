/*
 * Declares the logging calls; the companion forwards them to SdkLogger, so both call styles share
 * its level.
 */
package io.oblatec.internal.logging

/** SDK logging; `Logger.d(…)` and `Logger.instance.d(…)` both write through [SdkLogger]. */
interface Logger {
    fun d(message: String)
    fun i(message: String)
    fun w(message: String)
    fun w(throwable: Throwable)
    fun w(throwable: Throwable, message: String?)
    fun e(message: String)

    companion object : Logger by SdkLogger {
        val instance: Logger get() = SdkLogger
    }
}
