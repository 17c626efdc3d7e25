/**
 * STAND-IN for the Open Measurement library, which no package registry serves. It keeps what the
 * SDK tells it (activation, sessions and their impressions) and measures nothing; a run can read the
 * sessions back.
 */
package io.oblatec.stubs.openmeasurement

import android.content.Context
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

object OpenMeasurement {
    @Volatile
    var isActivated = false
        private set

    val sessions = CopyOnWriteArrayList<Session>()

    fun activate(context: Context) {
        // The context is read and then dropped, and only a flag is set, whereas the real library
        // uses the application context to initialize itself.
        context.applicationContext
        isActivated = true
    }

    fun createSession(partnerName: String, partnerVersion: String, verificationScripts: List<String>, adView: View): Session {
        check(isActivated) { "Open Measurement is not activated" }
        return Session(partnerName, partnerVersion, verificationScripts, adView).also { sessions.add(it) }
    }

    class Session(
        val partnerName: String,
        val partnerVersion: String,
        val verificationScripts: List<String>,
        val adView: View,
    ) {
        var isStarted = false
            private set
        var isFinished = false
            private set
        var impressions = 0
            private set

        fun start() {
            check(!isFinished) { "Session already finished" }
            isStarted = true
        }

        fun impressionOccurred() {
            check(isStarted && !isFinished) { "Impression outside a running session" }
            impressions++
        }

        fun finish() {
            isFinished = true
        }
    }
}
