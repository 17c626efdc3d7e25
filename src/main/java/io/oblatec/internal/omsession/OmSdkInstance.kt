/*
 * Keeps at most one measurement session per banner and ends the old session before a new one
 * starts.
 */
package io.oblatec.internal.omsession

import android.view.View
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.omsdk.DisplayOmSdkFactory
import io.oblatec.stubs.openmeasurement.OpenMeasurement

/** A banner's measurement session: started on show, told of the impression, finished on remove. */
internal interface OmSdkInstance {
    fun startSession(adView: View)
    fun impressionOccurred()
    fun finishSession()

    class Default(private val factory: DisplayOmSdkFactory, private val logger: Logger) : OmSdkInstance {
        private var session: OpenMeasurement.Session? = null

        override fun startSession(adView: View) {
            // Finishing first means a second start never leaves an earlier session open.
            finishSession()
            // A null from the factory leaves no session, and later calls then do nothing.
            session = factory.createSession(adView)?.also { it.start() }
        }

        override fun impressionOccurred() {
            // An exception from the impression call is logged rather than thrown to the caller.
            session?.let { runCatching { it.impressionOccurred() }.onFailure { e -> logger.w(e, "OM impression") } }
        }

        override fun finishSession() {
            session?.finish()
            session = null
        }
    }
}
