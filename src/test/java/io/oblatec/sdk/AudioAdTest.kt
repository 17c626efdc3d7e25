/*
 * Drives the SDK's audio ad units end to end under Robolectric. Each test initializes the SDK
 * against a local ad server, creates audio placements, shows them, and then checks the listener's
 * event strings, the popup windows and the requests the server recorded. One server is started
 * lazily and shared by the whole class, and setup touches it before initialize. Teardown destroys
 * every placement from 31 to 38 and waits until none exists, so each test starts with fresh units
 * under the same IDs. Placements 31 to 37 are two-second audio ads, and 37 is flagged as zero
 * volume. Placement 38 is registered as a display placement, so an audio show of it has no media
 * to play.
 */
package io.oblatec.sdk

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.widget.TextView
import io.oblatec.APP_KEY
import io.oblatec.RecordingAdListener
import io.oblatec.playableMedia
import io.oblatec.internal.banner.BannerAdView
import io.oblatec.internal.banner.IconAdView
import io.oblatec.internal.status.SdkStatus
import io.oblatec.startAdServer
import io.oblatec.visibleActivity
import io.oblatec.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioAdTest {
    /**
     * The suspend and resume test replaces this with an activity that it drives through its own
     * controller.
     */
    private lateinit var activity: Activity
    /**
     * Records each callback as a string such as "available 31" or "pause 32
     * OtherOblatecPlacementStart". Tests compare these strings in order, so their exact form
     * matters.
     */
    private val listener = RecordingAdListener()

    @Before
    fun start() {
        // Reading the lazy property starts the shared server on first use, before initialize asks
        // it for a config. Later tests get the same instance.
        server
        (31..37).forEach { playableMedia(it, 2) }
        activity = visibleActivity()
        OblatecSDK.initialize(activity, APP_KEY)
        // The listener and units are set up only once the status reports that initialization has
        // finished.
        waitUntil { SdkStatus.instance.isInitialized() }
        OblatecAdManager.setAudioListener(listener)
    }

    @After
    fun destroyUnits() {
        val placements = (31..38).map { it.toString() }
        placements.forEach(OblatecAdManager::destroyAdUnit)
        // Destroy can finish after the call returns, as the rewarded test shows. So teardown waits
        // until none of these IDs is registered before the next test creates them again.
        waitUntil { placements.none(OblatecAdManager::isPlacementExist) }
    }

    private companion object {
        /** One server for the class: the SDK keeps the tracking URL of the config it started with. */
        val server by lazy {
            // Audio placements 31 to 37 get two-second ads with the default reward of 10 coins,
            // and only 37 asks for zero volume.
            startAdServer().apply {
                (31..37).forEach { addAudioPlacement(it, durationSeconds = 2, zeroVolume = it == 37) }
                addDisplayPlacement(38)
            }
        }
    }

    /**
     * Waits until every name is among the recorded tracking events, in any order and however many
     * times. Because the server is shared, an event recorded by an earlier test also satisfies
     * this wait.
     */
    private fun tracked(vararg names: String) = waitUntil { server.trackedEventNames().containsAll(names.toList()) }

    /**
     * The most recent popup window in the application, or null when none has been opened; the
     * failed-show test allows for the null case.
     */
    private fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /**
     * Waiting for available first matters, because a show issued before the ad is ready is
     * reported as a failed show, as the first test checks.
     */
    private fun showWhenAvailable(placement: String) {
        waitUntil { listener.heard.contains("available $placement") }
        OblatecAdManager.showAd(placement)
        waitUntil { listener.heard.contains("show $placement") }
    }

    @Test
    fun audioBannerLoadsAfterARetryShowsPlaysToTheEndThenLoadsAgainWithTheCustomTag() {
        // Only the first bid request gets a 503, so the second attempt succeeds and both requests
        // are recorded.
        server.failNext("/v1/bid", 503)
        OblatecAdManager.createAudioBannerAd(activity, "31")
        // This show is issued while the failing load is still retrying, so it is expected to fail
        // with "Ad not ready" before the available event arrives.
        OblatecAdManager.showAd("31")
        waitUntil { listener.heard.contains("available 31") }
        assertEquals(listOf("showFailed 31 Ad not ready", "available 31"), listener.heard)
        // Bids from every test stay on the shared server, so only those for placement 31 are kept.
        // The expected pair is a first attempt with count 0 and delay 0, then a retry with count 1
        // after 1000 ms.
        val retries = server.bidRequests.filter { it.getAsJsonObject("placement")["id"].asInt == 31 }.map { it.getAsJsonObject("request") }
        assertEquals(listOf(0 to 0L, 1 to 1000L), retries.map { it["retry_amount"].asInt to it["retry_delay"].asLong })
        assertTrue(OblatecAdManager.isAdAvailable("31") && OblatecAdManager.isAdCached("31"))
        assertFalse(OblatecAdManager.isAudioAdPlaying("31"))
        // The tag is set after the first load, so it can only reach the server in the bid sent
        // when the unit reloads after closing, which the last assertion reads.
        OblatecAdManager.setCustomTag("31", "boss-level")

        showWhenAvailable("31")
        assertTrue(latestPopup().isShowing && latestPopup().contentView is BannerAdView)
        assertTrue(OblatecAdManager.isAudioAdPlaying("31") && OblatecAdManager.isAnyAudioAdPlaying())
        // This is false because placement 31 was added without zeroVolume; placement 37 in the
        // last test gives the opposite case.
        assertFalse(OblatecAdManager.shouldPreserveGameAudio("31"))
        tracked("impression", "internalShowAd", "start")

        // The ad is two seconds long and nothing stops it, so it plays to its end and closes by
        // itself.
        waitUntil { listener.heard.contains("close 31") }
        assertFalse(latestPopup().isShowing)
        tracked("firstQuartile", "midpoint", "thirdQuartile", "complete", "internalCloseAd")
        // A second available event means the unit loaded again after the close without being
        // asked.
        waitUntil { listener.heard.count { it == "available 31" } == 2 }
        assertEquals("boss-level", server.bidRequests.last().getAsJsonObject("placement")["custom_tag"].asString)
    }

    @Test
    fun rewardedShowPausesThePlainAdAsksForVolumeAndGrantsTheRewardAtTheEnd() {
        OblatecAdManager.createAudioIconAd(activity, "32")
        showWhenAvailable("32")
        assertTrue(latestPopup().contentView is IconAdView)

        val audio = activity.getSystemService(AudioManager::class.java)!!
        // The music stream is set to 1 before the rewarded show, and the test then expects a popup
        // whose text mentions volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        OblatecAdManager.createRewardedAudioBannerAd(activity, "33")
        showWhenAvailable("33")
        // Starting rewarded ad 33 pauses the running ad 32 with the OtherOblatecPlacementStart
        // reason.
        assertTrue(listener.heard.contains("pause 32 OtherOblatecPlacementStart"))
        assertTrue((latestPopup().contentView as TextView).text.contains("volume"))
        // A developer resume while 32 is paused for another placement is expected to be ignored,
        // so no Developer resume is recorded.
        OblatecAdManager.resumeAd("32")
        assertFalse(listener.heard.contains("resume 32 Developer"))

        waitUntil { listener.heard.contains("close 33") }
        // Played to its end, the rewarded ad grants its reward, reported as true with the server's
        // amount 10 and type coins.
        assertTrue(listener.heard.contains("reward 33 true 10 coins"))
        assertEquals("resume 32 OtherOblatecPlacementEnd", listener.heard.last { it.startsWith("resume 32") })
        tracked("internalRewardGranted")
        // Audio events carry their name under bladeTouchEvent. The granted event is expected to
        // carry the placement's granted-callback URL.
        val granted = server.trackedEvents.first { it["bladeTouchEvent"]?.asString == "internalRewardGranted" }
        assertTrue(granted["rewardCallbackUrl"].asString.endsWith("v1/reward?placement=33&result=granted"))
    }

    @Test
    fun removeRejectsTheRewardAndClosesThenDestroyFreesThePlacement() {
        OblatecAdManager.createRewardedAudioIconAd(activity, "34")
        showWhenAvailable("34")
        // Removing a rewarded ad before its end closes it and rejects the reward, reported as
        // false with the same amount and type.
        OblatecAdManager.removeAd("34")
        waitUntil { listener.heard.contains("close 34") }
        assertTrue(listener.heard.contains("reward 34 false 10 coins"))
        tracked("internalRewardRejected")

        // Recreated with another activity while destroy waits for the playing ad's removal: the new unit stays.
        waitUntil { listener.heard.count { it == "available 34" } == 2 }
        // Shown a second time so that an ad is playing when destroy is called below.
        OblatecAdManager.showAd("34")
        waitUntil { listener.heard.count { it == "show 34" } == 2 }
        val nextActivity = visibleActivity()
        // This listener replaces the recording one, so heard gets no further entries. Its only job
        // is to re-create 34 in another activity when the playing ad closes.
        OblatecAdManager.setAudioListener(object : AdListener {
            override fun onClose(placementID: String) = OblatecAdManager.createRewardedAudioIconAd(nextActivity, "34")
        })
        // The first destroy is expected to leave 34 registered, because the close it causes
        // re-creates the unit.
        OblatecAdManager.destroyAdUnit("34")
        // Drains the main looper, so whatever destroy posted to the main thread has run before the
        // placement is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(OblatecAdManager.isPlacementExist("34"))
        OblatecAdManager.destroyAdUnit("34")
        waitUntil { !OblatecAdManager.isPlacementExist("34") }
    }

    @Test
    fun aShowWhoseAudioCannotBePreparedClosesItsWindowAndLoadsAgain() {
        // Placement 38 is a display placement on the server, so its bid answer holds no audio file
        // even though it is created here as an audio banner.
        OblatecAdManager.createAudioBannerAd(activity, "38")
        waitUntil { listener.heard.contains("available 38") }
        OblatecAdManager.showAd("38")
        waitUntil { listener.heard.contains("close 38") }
        // heard[0] is the available event, so the failure and then the close must follow directly
        // in that order. Only the start of the failure text is fixed.
        assertTrue(listener.heard[1].startsWith("showFailed 38 "))
        assertEquals("close 38", listener.heard[2])
        // The safe call lets the check pass both when no popup exists at all and when the popup is
        // hidden.
        assertFalse(latestPopup()?.isShowing == true)
        waitUntil { listener.heard.count { it == "available 38" } == 2 }
    }

    @Test
    fun suspendResumeCoverageAndTheActivityListPausePlayback() {
        // Building the activity here gives the test a controller to change window focus and to run
        // pause and resume. Assigning it to the field makes the unit be created in it.
        val controller = org.robolectric.Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        OblatecAdManager.createAudioBannerAd(activity, "35")
        showWhenAvailable("35")
        OblatecAdManager.suspendAd("35")
        OblatecAdManager.resumeAd("35")
        // Losing window focus is expected to pause the ad as AdCovered, and regaining focus to
        // resume it as AdUncovered.
        controller.windowFocusChanged(false)
        waitUntil { listener.heard.contains("pause 35 AdCovered") }
        controller.windowFocusChanged(true)
        waitUntil { listener.heard.contains("resume 35 AdUncovered") }
        tracked("internalPause", "internalResume")

        // Registers the plain Activity class for placement 35. Starting OtherActivity and then
        // pausing and resuming the first activity together give one pause and one resume with the
        // ActivityChanged reason.
        OblatecAdManager.setAutoResumeAdsActivitiesList("35", listOf(Activity::class.java))
        org.robolectric.Robolectric.buildActivity(OtherActivity::class.java).setup()
        controller.pause().resume()
        assertEquals(
            listOf("pause 35 Developer", "resume 35 Developer", "pause 35 AdCovered", "resume 35 AdUncovered", "pause 35 ActivityChanged", "resume 35 ActivityChanged"),
            listener.heard.filter { it.startsWith("pause") || it.startsWith("resume") },
        )
    }

    @Test
    fun trackingCallsAndHeadphonesReachTheServerAndZeroVolumeKeepsGameAudio() {
        OblatecAdManager.createAudioBannerAd(activity, "36")
        OblatecAdManager.createAudioBannerAd(activity, "37")
        waitUntil { listener.heard.containsAll(listOf("available 36", "available 37")) }
        // These calls are expected to send tracking events that the server records as
        // internalRewardedOffer and internalAdNotServed.
        OblatecAdManager.trackRewardedOffer("36")
        OblatecAdManager.trackAdShowBlocked("36")
        tracked("internalRewardedOffer", "internalAdNotServed")
        // Placement 37 was added with zeroVolume, so game audio is to be kept for it.
        assertTrue(OblatecAdManager.shouldPreserveGameAudio("37"))

        // Heard before the ad plays: kept until its player exists.
        activity.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        // Delivers the headset broadcast on the main looper; state 1 is the connected state of
        // ACTION_HEADSET_PLUG.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The fixed 200 ms pause gives an early event time to reach the server. So its absence
        // below means the event was held back, not merely not yet delivered.
        Thread.sleep(200)
        assertFalse(server.trackedEventNames().contains("internalHeadphonesConnected"))
        showWhenAvailable("36")
        tracked("internalHeadphonesConnected")
    }

    /**
     * A distinct activity class, started only to make another activity current.
     */
    class OtherActivity : Activity()
}
