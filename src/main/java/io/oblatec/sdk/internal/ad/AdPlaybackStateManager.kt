/*
 * Tracks at most one plain and one rewarded ad unit. AdUnitBase.close unregisters a unit, and
 * AdUnitBase.resume asks isResumeAllowedFor before restarting audio.
 */
package io.oblatec.sdk.internal.ad

import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

/**
 * The plain and the rewarded ad on screen. A rewarded ad takes precedence: while it plays, a plain
 * ad may not resume, and when it ends, a plain ad it paused resumes.
 */
internal object AdPlaybackStateManager {
    @Volatile
    var plainAdUnit: AdUnitBase<*>? = null
        private set

    @Volatile
    private var rewardedAdUnit: AdUnitBase<*>? = null

    fun register(adUnit: AdUnitBase<*>) {
        // A new unit of the same kind replaces the previous one without closing it.
        if (adUnit.getAdUnitType().isRewardedAd) rewardedAdUnit = adUnit else plainAdUnit = adUnit
    }

    fun unregister(adUnit: AdUnitBase<*>) {
        // Identity checks mean a unit closing late cannot clear a newer unit that replaced it.
        if (plainAdUnit === adUnit) plainAdUnit = null
        if (rewardedAdUnit === adUnit) {
            rewardedAdUnit = null
            // Only a plain ad paused for this very reason is resumed; one paused for any other
            // reason stays paused.
            plainAdUnit?.takeIf { it.pausedReason == AdUnit.StateChangeReason.OtherOblatecPlacementStart }
                ?.resume(AdUnit.StateChangeReason.OtherOblatecPlacementEnd)
        }
    }

    fun isResumeAllowedFor(type: InternalPlacementType): Boolean =
        type.isRewardedAd || rewardedAdUnit?.isStartedPlaying() != true
}
