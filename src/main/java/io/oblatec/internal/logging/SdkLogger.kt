/*
 * Writes SDK messages to the platform log under one tag, filtered by a level that can change at
 * run time.
 */
package io.oblatec.internal.logging

import android.util.Log
import io.oblatec.sdk.common.LogLevel

/** Writes to android.util.Log: Debug shows everything, Info all but debug lines, None nothing. */
object SdkLogger : Logger {
    private const val TAG = "OblatecSDK"

    /**
     * Volatile, so a level set on one thread is seen by logging calls on other threads.
     */
    @Volatile
    var logLevel: LogLevel = LogLevel.Info

    /**
     * A line shows when the current level's ordinal is at least the line's level's ordinal; None
     * shows nothing, whatever its position.
     */
    private fun shows(level: LogLevel) = logLevel != LogLevel.None && logLevel.ordinal >= level.ordinal

    override fun d(message: String) {
        if (shows(LogLevel.Debug)) Log.d(TAG, message)
    }

    override fun i(message: String) {
        if (shows(LogLevel.Info)) Log.i(TAG, message)
    }

    override fun w(message: String) {
        if (shows(LogLevel.Info)) Log.w(TAG, message)
    }

    override fun w(throwable: Throwable) {
        if (shows(LogLevel.Info)) Log.w(TAG, throwable)
    }

    override fun w(throwable: Throwable, message: String?) {
        if (shows(LogLevel.Info)) Log.w(TAG, message, throwable)
    }

    override fun e(message: String) {
        if (shows(LogLevel.Info)) Log.e(TAG, message)
    }
}
