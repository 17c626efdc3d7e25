/*
 * Checks display banners that are created and loaded before the SDK has been initialized. The same
 * activity and placement give back one view, loads wait for initialization, and the impression of
 * a shown banner waits until the app is in the foreground again. The activity is driven through
 * its controller, so the test chooses when it starts, pauses and stops.
 */
package io.oblatec.sdk

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import io.oblatec.APP_KEY
import io.oblatec.RecordingDisplayListener
import io.oblatec.startAdServer
import io.oblatec.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Banners created and loaded before the SDK has started. */
@RunWith(RobolectricTestRunner::class)
class DisplayBannerHoldTest {
    @Test
    fun loadBeforeInitIsQueuedUntilInitSucceedsAndTheImpressionWaitsForTheForeground() {
        // A new server with only placement 5; placement "5*2" is expected to bid as placement 5.
        val server = startAdServer().apply { addDisplayPlacement(5) }
        // The banners are created in onCreate, before the activity has started.
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        val listener = RecordingDisplayListener()
        OblatecAdManager.setDisplayListener(listener)

        val view = OblatecAdManager.createDisplayBannerAd(activity, "5*2")
        // Creating the same placement in the same activity again returns the existing view.
        assertSame(view, OblatecAdManager.createDisplayBannerAd(activity, "5*2"))
        val base = OblatecAdManager.createDisplayBannerAd(activity, "5")
        assertNotSame(view, OblatecAdManager.createDisplayBannerAd(Robolectric.buildActivity(Activity::class.java).create().get(), "5"))
        assertNotSame(view, base)
        activity.setContentView(view)
        controller.start().resume().visible()

        OblatecAdManager.loadAd("5*2")
        OblatecAdManager.loadAd("5*2")
        // The only callback before the loads is a close of 5, so re-creating 5 in a second
        // activity is expected to remove the first unit. The second load of 5*2 fails because the
        // first load is still queued.
        assertEquals(listOf("close 5 AdRemovedByDev", "loadFailed 5*2 LoadAlreadyInProgress"), listener.heard)
        // No bid has been sent yet, because the queued load waits for initialization.
        assertTrue(server.bidRequests.isEmpty())

        OblatecSDK.initialize(activity, APP_KEY)
        // The queued load runs once initialization succeeds and adds the load event as the third
        // entry.
        waitUntil { listener.heard.size == 3 }
        assertEquals("load 5*2", listener.heard[2])
        assertEquals(5, server.bidRequests.single().getAsJsonObject("placement")["id"].asInt)

        // Shown, then the app goes to the background at once: the impression waits for the foreground.
        OblatecAdManager.showAd("5*2")
        val webView = (view as ViewGroup).getChildAt(0) as WebView
        webView.webViewClient.onPageFinished(webView, null)
        controller.pause().stop()
        // Five seconds pass with the activity stopped, and no impression is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("show 5*2", listener.heard.last())
        controller.start().resume()
        // Once the activity is resumed, the banner is expected to count its impression.
        waitUntil { listener.heard.last().startsWith("impression 5*2") }
    }
}
