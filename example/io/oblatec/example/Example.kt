package io.oblatec.example

import android.app.Activity
import io.oblatec.internal.network.ServerSettings
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.stubs.adserver.AdServerStub
import io.oblatec.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The SDK as an app uses it. Robolectric plays the Android host (an Activity, the main looper) and
 * the stand-in ad server in stubs/ plays the ad server. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val server = AdServerStub(setOf(APP_KEY))
        System.setProperty(ServerSettings.PROPERTY, server.start())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        var started = false
        OblatecSDK.addOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationSucceed() {
                println("SDK: initialization succeeded")
                started = true
            }

            override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
                println("SDK: initialization failed ($errorCode): $errorMessage")
            }
        })
        OblatecSDK.initialize(activity, APP_KEY)
        waitUntil { started }
        server.shutdown()
    }

    private companion object {
        const val APP_KEY = "example-app-key"
    }
}
