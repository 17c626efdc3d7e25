/*
 * Holds an AdInfo and the moment playback started, taken from elapsedRealtime, which wall-clock
 * changes do not affect.
 */
package io.oblatec.internal.audiobanner

import android.os.SystemClock
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.AdInfo

/** The ad an audio view shows, and how long it has been playing. */
class AdViewModel internal constructor(internal val adInfo: AdInfo) {
    private var startedAt = 0L

    internal fun markStarted() {
        // Only the first call records the time, so a restart keeps the original start.
        if (startedAt == 0L) startedAt = SystemClock.elapsedRealtime()
    }

    /** Seconds from the start of playback until now, when the reward of [rewardType] is decided. */
    fun getTimeToRewardInSeconds(rewardType: AdUnit.RewardType): Int =
        if (startedAt == 0L) 0 else ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()
}
