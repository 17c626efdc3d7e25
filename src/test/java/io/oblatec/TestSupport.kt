/*
 * Shared test helpers: startAdServer runs AdServerStub and publishes its address through a system
 * property. playableMedia reads that property to register media durations with Robolectric, and
 * waitUntil drives the main looper until asynchronous SDK work finishes. The two recording
 * listeners turn each callback into one text line, so tests can compare sequences. startAdServer
 * must run before playableMedia, which builds its URL from the same property.
 */
package io.oblatec

import android.app.Activity
import android.os.Looper
import io.oblatec.internal.network.ServerSettings
import io.oblatec.stubs.adserver.AdServerStub
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val APP_KEY = "test-app-key"

/** Starts the stand-in ad server and points the SDK at it. */
fun startAdServer(): AdServerStub = AdServerStub(setOf(APP_KEY)).also {
    // start returns the server's address, which stays the SDK's server setting until the property
    // is set again.
    System.setProperty(ServerSettings.PROPERTY, it.start())
}

/**
 * setup drives the activity through create, start, resume and visible.
 */
fun visibleActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Runs the main looper (advancing its clock) until [condition] holds, for at most [seconds] of real time. */
fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
    // The deadline uses real time, while the looper's clock advances separately by 50 ms a step.
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!condition()) {
        // Fails the test once the real-time deadline passes; a condition already true returns
        // without any idling.
        assertTrue("condition not met in time", System.nanoTime() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Gives other threads real time to progress between looper steps.
        Thread.sleep(5)
    }
}

/** Writes down what a display banner's listener hears, one line a callback. */
class RecordingDisplayListener : io.oblatec.sdk.displaybanner.listener.DisplayListener {
    /**
     * A copy-on-write list, so callbacks from other threads can append while the test reads.
     */
    val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
    override fun onLoad(placementID: String, adData: io.oblatec.sdk.callbackData.AdData) { heard += "load $placementID" }
    override fun onLoadFailed(placementID: String, failReason: io.oblatec.sdk.displaybanner.listener.LoadFailReason) { heard += "loadFailed $placementID $failReason" }
    override fun onShow(placementID: String) { heard += "show $placementID" }
    override fun onShowFailed(placementID: String, failReason: io.oblatec.sdk.displaybanner.listener.ShowFailReason) { heard += "showFailed $placementID $failReason" }
    override fun onClose(placementID: String, closeReason: io.oblatec.sdk.displaybanner.listener.DisplayCloseReason) { heard += "close $placementID $closeReason" }
    override fun onClick(placementID: String) { heard += "click $placementID" }
    /**
     * Records the impression's custom tag so tests can check it is carried through.
     */
    override fun onImpression(placementID: String, data: io.oblatec.sdk.callbackData.ImpressionData) { heard += "impression $placementID ${data.customTag}" }
}

/** Tells Robolectric's MediaPlayer (the host) how long the stand-in server's media for [id] plays. */
fun playableMedia(id: Int, seconds: Int) {
    val url = System.getProperty(io.oblatec.internal.network.ServerSettings.PROPERTY) + "media/$id.mp3"
    // MediaInfo takes the duration in ms and a preparation delay of 0, so 30 seconds plays 30000
    // ms and prepares at once.
    org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
        org.robolectric.shadows.util.DataSource.toDataSource(url), org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(seconds * 1000, 0)
    )
}

/** Writes down what the audio listener hears, one line a callback. */
class RecordingAdListener : io.oblatec.sdk.AdListener {
    val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
    override fun onAdAvailable(placementID: String) { heard += "available $placementID" }
    override fun onAdNotAvailable(placementID: String) { heard += "notAvailable $placementID" }
    override fun onShow(placementID: String) { heard += "show $placementID" }
    override fun onShowFailed(placementID: String, reason: String) { heard += "showFailed $placementID $reason" }
    override fun onClick(placementID: String) { heard += "click $placementID" }
    override fun onPause(placementID: String, reason: io.oblatec.sdk.AdUnit.StateChangeReason) { heard += "pause $placementID $reason" }
    override fun onResume(placementID: String, reason: io.oblatec.sdk.AdUnit.StateChangeReason) { heard += "resume $placementID $reason" }
    override fun onReward(placementID: String, granted: Boolean, rewardType: io.oblatec.sdk.AdUnit.RewardType, amount: Int) {
        // Records the reward type's value, not its enum name.
        heard += "reward $placementID $granted $amount ${rewardType.value}"
    }
    override fun onClose(placementID: String) { heard += "close $placementID" }
}
