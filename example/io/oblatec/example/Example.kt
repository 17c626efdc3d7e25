package io.oblatec.example

import android.app.Activity
import io.oblatec.internal.network.ServerSettings
import android.view.ViewGroup
import android.webkit.WebView
import io.oblatec.sdk.OblatecAdManager
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.sdk.displaybanner.listener.DisplayCloseReason
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.sdk.displaybanner.listener.ShowFailReason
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
        val server = AdServerStub(setOf(APP_KEY)).apply { addDisplayPlacement(BANNER.toInt()) }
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

        val heard = mutableListOf<String>()
        OblatecAdManager.setDisplayListener(object : DisplayListener {
            fun hear(line: String) = println("Banner: $line").also { heard += line }
            override fun onLoad(placementID: String, adData: AdData) = hear("loaded $placementID")
            override fun onLoadFailed(placementID: String, failReason: LoadFailReason) = hear("load failed: $failReason")
            override fun onShow(placementID: String) = hear("shown")
            override fun onShowFailed(placementID: String, failReason: ShowFailReason) = hear("show failed: $failReason")
            override fun onClose(placementID: String, closeReason: DisplayCloseReason) = hear("closed: $closeReason")
            override fun onClick(placementID: String) = hear("clicked")
            override fun onImpression(placementID: String, data: ImpressionData) = hear("impression in session ${data.sessionID}")
        })
        val banner = OblatecAdManager.createDisplayBannerAd(activity, BANNER) as ViewGroup
        activity.setContentView(banner)
        OblatecAdManager.loadAd(BANNER)
        waitUntil { heard.isNotEmpty() }
        OblatecAdManager.showAd(BANNER)
        // The host's part: Robolectric's WebView does not render, so the page is reported finished.
        val webView = banner.getChildAt(0) as WebView
        webView.webViewClient.onPageFinished(webView, null)
        waitUntil { heard.any { it.startsWith("impression") } }
        OblatecAdManager.removeAd(BANNER)
        server.shutdown()
    }

    private companion object {
        const val APP_KEY = "example-app-key"
        const val BANNER = "12"
    }
}
