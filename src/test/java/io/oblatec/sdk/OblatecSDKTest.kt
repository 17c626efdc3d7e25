/*
 * Tests initialization and log filtering. A rejected app key reaches the listener as a failure
 * carrying the server's code and message. A server error on the config request is retried until
 * the SDK starts. The log level decides which of the logger's lines reach Android's log.
 */
package io.oblatec.sdk

import android.util.Log
import io.oblatec.APP_KEY
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.status.SdkStatus
import io.oblatec.sdk.common.LogLevel
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.startAdServer
import io.oblatec.visibleActivity
import io.oblatec.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OblatecSDKTest {
    @Test
    fun initializeReportsRejectionThenRetriesServerErrorsAndStarts() {
        val server = startAdServer()
        val activity = visibleActivity()
        val heard = mutableListOf<String>()
        OblatecSDK.addOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationSucceed() {
                heard += "succeeded"
            }

            override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
                heard += "failed $errorCode $errorMessage"
            }
        })

        // The server answers an unknown key with HTTP 401 and error code 401001, which is passed
        // on with its message.
        OblatecSDK.initialize(activity, "unknown-key")
        waitUntil { heard.isNotEmpty() }
        assertEquals(listOf("failed 401001 Unknown app key: unknown-key"), heard)
        assertFalse(SdkStatus.instance.isInitialized())

        // Only the next config request fails with 503; the retry after it succeeds.
        server.failNext("/v1/config", 503)
        OblatecSDK.initialize(activity, APP_KEY)
        waitUntil { heard.size == 2 }
        assertEquals("succeeded", heard[1])
        assertTrue(SdkStatus.instance.isInitialized())
        // drop(1) skips the rejected key's request, leaving the failed attempt and its retry with
        // retry_amount 0 and 1.
        assertEquals(listOf("0", "1"), server.configRequests.drop(1).map { it["retry_amount"] })
        assertEquals(activity.packageName, server.configRequests.last()["bundle_id"])
    }

    @Test
    fun setLogLevelFiltersWhatTheLoggerWrites() {
        // Clears the captured log first, so each call sees only the two lines it writes under the
        // OblatecSDK tag.
        fun logged(level: LogLevel): List<Int> {
            ShadowLog.clear()
            OblatecSDK.setLogLevel(level)
            Logger.d("debug line")
            Logger.instance.w("warning line")
            return ShadowLog.getLogsForTag("OblatecSDK").map { it.type }
        }
        assertEquals(listOf(Log.DEBUG, Log.WARN), logged(LogLevel.Debug))
        // Info drops the debug line and keeps the warning, while None keeps nothing.
        assertEquals(listOf(Log.WARN), logged(LogLevel.Info))
        assertEquals(emptyList<Int>(), logged(LogLevel.None))
    }
}
