/*
 * Wraps the static Open Measurement calls in an instance, so the code that uses them depends on an
 * object rather than on static calls.
 */
package io.oblatec.internal.util

import android.content.Context
import android.view.View
import io.oblatec.stubs.openmeasurement.OpenMeasurement

/** The SDK's one door to the Open Measurement library. */
internal class OmSdkWrapper {
    fun activate(context: Context) = OpenMeasurement.activate(context)

    fun createSession(partnerName: String, partnerVersion: String, scripts: List<String>, adView: View): OpenMeasurement.Session =
        OpenMeasurement.createSession(partnerName, partnerVersion, scripts, adView)
}
