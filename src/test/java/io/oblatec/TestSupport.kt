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
    System.setProperty(ServerSettings.PROPERTY, it.start())
}

fun visibleActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Runs the main looper (advancing its clock) until [condition] holds, for at most [seconds] of real time. */
fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!condition()) {
        assertTrue("condition not met in time", System.nanoTime() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}
