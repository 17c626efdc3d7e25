/*
 * Exercises display banners once the SDK is initialized. Loading sends the tag, the adapter
 * details and the device size in the bid, and showing renders the ad's markup in a WebView and
 * counts the impression. Clicks open the ad's URL, and each load or show failure reports its
 * reason. One lazily started server serves placements 21 to 23 for the whole class; 99 is never
 * added, so its bids are answered with no content. createAndLoad attaches the banner as the
 * activity's content and waits for the load, and showAndRender shows it and reports the page
 * finished.
 */
package io.oblatec.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import io.oblatec.APP_KEY
import io.oblatec.RecordingDisplayListener
import io.oblatec.internal.appkey.AppKeyHolder
import io.oblatec.internal.status.SdkStatus
import io.oblatec.startAdServer
import io.oblatec.stubs.openmeasurement.OpenMeasurement
import io.oblatec.visibleActivity
import io.oblatec.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DisplayBannerTest {
    private lateinit var activity: Activity
    private val listener = RecordingDisplayListener()

    @Before
    fun start() {
        // Reading the lazy property starts the shared server before initialize asks it for a
        // config.
        server
        activity = visibleActivity()
        OblatecSDK.initialize(activity, APP_KEY)
        waitUntil { SdkStatus.instance.isInitialized() }
        OblatecAdManager.setDisplayListener(listener)
    }

    private companion object {
        /** One server for the class: the SDK keeps the tracking URL of the config it started with. */
        val server by lazy { startAdServer().apply { (21..23).forEach(::addDisplayPlacement) } }
    }

    private fun createAndLoad(placement: String): ViewGroup {
        // The same activity and placement return the existing view, so settings made on an earlier
        // create still apply.
        val view = OblatecAdManager.createDisplayBannerAd(activity, placement) as ViewGroup
        activity.setContentView(view)
        OblatecAdManager.loadAd(placement)
        waitUntil { listener.heard.contains("load $placement") }
        return view
    }

    /** The host's part: Robolectric's WebView does not render, so the page is reported finished here. */
    private fun showAndRender(placement: String, view: ViewGroup): WebView {
        OblatecAdManager.showAd(placement)
        val webView = view.getChildAt(0) as WebView
        webView.webViewClient.onPageFinished(webView, null)
        return webView
    }

    @Test
    fun loadSendsTagAndAdapterInformationThenShowRendersAndCountsTheImpression() {
        // The unit is created ahead of createAndLoad so that the tag and adapter details are set
        // before the load; createAndLoad gets the same unit back.
        OblatecAdManager.createDisplayBannerAd(activity, "21")
        OblatecAdManager.setCustomTag("21", "level-3")
        // Of the four values, the test reads back the mediation name as mediation_name and 1.25 as
        // the placement's bidfloor.
        OblatecAdManager.setAdapterInformation("21", "max", "12.1", "2.0", "1.25")
        val view = createAndLoad("21")
        assertEquals(listOf("load 21"), listener.heard)
        val bid = server.bidRequests.last()
        assertEquals("level-3", bid.getAsJsonObject("placement")["custom_tag"].asString)
        assertEquals("1.25", bid.getAsJsonObject("placement")["bidfloor"].asString)
        assertEquals("max", bid.getAsJsonObject("application")["mediation_name"].asString)
        assertTrue(bid.getAsJsonObject("device")["screen_width"].asInt > 0)
        assertTrue(OblatecAdManager.isAdAvailable("21") && OblatecAdManager.isAdCached("21"))

        val webView = showAndRender("21", view)
        // The ad markup from the bid answer is loaded into the WebView, and it names both the
        // placement and the custom tag.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Ad for placement 21 (level-3)"))
        waitUntil { listener.heard.size == 3 }
        // The second child is expected to be fully opaque once the banner shows, and transparent
        // again after the remove.
        assertEquals(1f, view.getChildAt(1).alpha)
        assertTrue(OpenMeasurement.sessions.last().isStarted)
        assertEquals(listOf("show 21", "impression 21 level-3"), listener.heard.drop(1))
        waitUntil { server.trackedEventNames().containsAll(listOf("impression", "internalAdRendered")) }
    }

    @Test
    fun clickOpensTheUrlAndRemoveClosesThenDestroyFreesThePlacement() {
        val view = createAndLoad("22")
        val webView = showAndRender("22", view)
        // Handing the WebView a navigation simulates a click. The banner is expected to report the
        // click and start an activity with that URL.
        webView.webViewClient.shouldOverrideUrlLoading(webView, "https://advertiser.test/offer")
        waitUntil { listener.heard.contains("click 22") }
        assertEquals("https://advertiser.test/offer", shadowOf(activity).nextStartedActivity.dataString)

        OblatecAdManager.removeAd("22")
        // Checked without waiting, because remove reports the close before it returns.
        assertEquals("close 22 AdRemovedByDev", listener.heard.last())
        assertEquals(0f, view.getChildAt(1).alpha)
        assertTrue(OpenMeasurement.sessions.last().isFinished)
        waitUntil { server.trackedEventNames().containsAll(listOf("click", "internalCloseAd")) }

        OblatecAdManager.destroyAdUnit("22")
        waitUntil { !OblatecAdManager.isPlacementExist("22") }
    }

    @Test
    fun loadAndShowFailuresReportTheirReasons() {
        OblatecAdManager.createDisplayBannerAd(activity, "99")
        // The show comes before any load, so it fails with AdNotReady. The second load fails at
        // once because the first is in progress, and the first then fails with NoAvailableAd,
        // since the server has no placement 99.
        OblatecAdManager.showAd("99")
        OblatecAdManager.loadAd("99")
        OblatecAdManager.loadAd("99")
        waitUntil { listener.heard.size == 3 }
        assertEquals(
            listOf("showFailed 99 AdNotReady", "loadFailed 99 LoadAlreadyInProgress", "loadFailed 99 NoAvailableAd"),
            listener.heard,
        )

        createAndLoad("23")
        OblatecAdManager.loadAd("23")
        // A banner that is already loaded refuses another load at once with AdAlreadyLoaded.
        assertEquals("loadFailed 23 AdAlreadyLoaded", listener.heard.last())

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, show and load are both expected to fail at once with
        // InternetConnectionOff. The network is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        OblatecAdManager.showAd("23")
        OblatecAdManager.loadAd("99")
        assertEquals(listOf("showFailed 23 InternetConnectionOff", "loadFailed 99 InternetConnectionOff"), listener.heard.takeLast(2))
        shadowOf(connectivity).setActiveNetworkInfo(network)

        // 31 minutes of looper time passes the server's display_banner_ttl_ms of 1,800,000 ms,
        // which is 30 minutes, so the loaded banner expires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        assertFalse(OblatecAdManager.isAdAvailable("23"))
        OblatecAdManager.showAd("23")
        assertEquals("showFailed 23 AdExpired", listener.heard.last())
        waitUntil { server.trackedEventNames().contains("adExpired") }

        // The server answers a key it does not know with HTTP 401, which the load is expected to
        // report as AuthenticationError.
        AppKeyHolder().setAppKey("revoked-key")
        OblatecAdManager.loadAd("23")
        waitUntil { listener.heard.last() == "loadFailed 23 AuthenticationError" }
        // The known key is put back so that later loads in this class are accepted.
        AppKeyHolder().setAppKey(APP_KEY)
    }
}
