package io.oblatec.sdk

import io.oblatec.APP_KEY
import io.oblatec.RecordingDisplayListener
import io.oblatec.startAdServer
import io.oblatec.visibleActivity
import io.oblatec.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Banners created and loaded before the SDK has started. */
@RunWith(RobolectricTestRunner::class)
class DisplayBannerHoldTest {
    @Test
    fun loadBeforeInitIsQueuedUntilInitSucceeds() {
        val server = startAdServer().apply { addDisplayPlacement(5) }
        val activity = visibleActivity()
        val listener = RecordingDisplayListener()
        OblatecAdManager.setDisplayListener(listener)

        val view = OblatecAdManager.createDisplayBannerAd(activity, "5*2")
        assertSame(view, OblatecAdManager.createDisplayBannerAd(activity, "5*2"))
        val base = OblatecAdManager.createDisplayBannerAd(activity, "5")
        assertNotSame(view, OblatecAdManager.createDisplayBannerAd(visibleActivity(), "5"))
        assertNotSame(view, base)

        OblatecAdManager.loadAd("5*2")
        OblatecAdManager.loadAd("5*2")
        assertEquals(listOf("close 5 AdRemovedByDev", "loadFailed 5*2 LoadAlreadyInProgress"), listener.heard)
        assertTrue(server.bidRequests.isEmpty())

        OblatecSDK.initialize(activity, APP_KEY)
        waitUntil { listener.heard.size == 3 }
        assertEquals("load 5*2", listener.heard[2])
        assertEquals(5, server.bidRequests.single().getAsJsonObject("placement")["id"].asInt)
    }
}
