/*
 * Runs one end-to-end pass of the SDK on Robolectric against a local AdServerStub. The pass
 * initializes the SDK, loads and shows a display banner until its impression arrives, removes it,
 * then plays two audio ads to their end. Every stage starts only after the one before it has
 * ended: a callback sets a local flag or adds to a list, and waitUntil checks that value before
 * the test goes on. The server address is stored in a system property before the first SDK call is
 * made.
 */
package io.oblatec.example

import android.app.Activity
import io.oblatec.internal.network.ServerSettings
import android.view.ViewGroup
import android.webkit.WebView
import io.oblatec.sdk.AdListener
import io.oblatec.sdk.AdUnit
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The SDK as an app uses it. Robolectric plays the Android host (an Activity, the main looper) and
 * the stand-in ad server in stubs/ plays the ad server. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The server accepts only APP_KEY. It knows placement 12 as a display ad and placements 7
        // and 8 as audio ads with 3-second media. The server takes placement IDs as ints, while
        // the SDK API takes them as strings.
        val server = AdServerStub(setOf(APP_KEY)).apply {
            addDisplayPlacement(BANNER.toInt())
            AUDIO.forEach { addAudioPlacement(it.toInt(), durationSeconds = 3) }
        }
        val serverUrl = server.start()
        // Points ServerSettings.PROPERTY at the server that was just started, before any SDK call
        // is made.
        System.setProperty(ServerSettings.PROPERTY, serverUrl)
        // The host's part: Robolectric's MediaPlayer plays what it is told the media is.
        AUDIO.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${serverUrl}media/$it.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0)) }
        // Robolectric's setup() takes the activity through create, start and resume, so the
        // activity is already started when the SDK initializes.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Only onInitializationSucceed sets this flag. A failed initialization only prints, so the
        // wait below never sees true.
        var started = false
        // The listener is registered before initialize, so the result cannot arrive while no
        // listener exists.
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

        // Collects every banner callback in order. The first wait ends on any callback, whether
        // the ad loaded or failed to load.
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
        // The cast and getChildAt(0) depend on the layout that createDisplayBannerView builds: a
        // FrameLayout with the web view as its first child and the ad mark as its second.
        val banner = OblatecAdManager.createDisplayBannerAd(activity, BANNER) as ViewGroup
        activity.setContentView(banner)
        OblatecAdManager.loadAd(BANNER)
        waitUntil { heard.isNotEmpty() }
        // showAd succeeds only after the load has set the Loaded state and while the network
        // counts as connected.
        OblatecAdManager.showAd(BANNER)
        // The host's part: Robolectric's WebView does not render, so the page is reported finished.
        val webView = banner.getChildAt(0) as WebView
        // After showAd, the page-finished call becomes a Loaded event. The banner then starts
        // viewability tracking, and the impression follows once the banner has been viewable for
        // one second.
        webView.webViewClient.onPageFinished(webView, null)
        waitUntil { heard.any { it.startsWith("impression") } }
        // Clears the banner and reports onClose with AdRemovedByDev.
        OblatecAdManager.removeAd(BANNER)

        // Audio placements that have played to their end. Checking this list in onAdAvailable
        // keeps a later availability event for a finished placement from showing that ad again.
        val closed = mutableListOf<String>()
        OblatecAdManager.setAudioListener(object : AdListener {
            override fun onAdAvailable(placementID: String) {
                println("Audio $placementID: available")
                if (placementID !in closed) OblatecAdManager.showAd(placementID)
            }
            override fun onShow(placementID: String) = println("Audio $placementID: shown and playing")
            override fun onImpression(placementID: String) = println("Audio $placementID: impression")
            override fun onPause(placementID: String, reason: AdUnit.StateChangeReason) = println("Audio $placementID: paused ($reason)")
            override fun onClose(placementID: String) = println("Audio $placementID: played to the end and closed").also { closed += placementID }
        })
        // Only the unit is created here. Showing it is left to onAdAvailable.
        OblatecAdManager.createAudioBannerAd(activity, AUDIO[0])
        waitUntil { closed.contains(AUDIO[0]) }
        OblatecAdManager.createAudioIconAd(activity, AUDIO[1])
        waitUntil { closed.contains(AUDIO[1]) }
        // Destroys both audio units, then stops the server.
        AUDIO.forEach(OblatecAdManager::destroyAdUnit)
        server.shutdown()
    }

    /**
     * BANNER and AUDIO use the string form that the SDK calls take, and the server setup converts
     * them with toInt.
     */
    private companion object {
        const val APP_KEY = "example-app-key"
        const val BANNER = "12"
        val AUDIO = listOf("7", "8")
    }
}
