/*
 * Turns one coverage reading into playback and tracking changes for the ad. When covered, it
 * reports coverage began, pauses the player now or once it is ready, and sets wasCovered. When
 * uncovered, it reports coverage ended and resumes only if wasCovered is set and the request type
 * allows resuming.
 */
package io.oblatec.sdk

import io.oblatec.internal.adevents.AdEvent
import io.oblatec.internal.logging.Logger
import io.oblatec.sdk.internal.ad.AdPlaybackStateManager
import io.oblatec.sdk.internal.ad.AdUnitBase

/**
 * Converts root-view coverage state into pause or resume actions for the player.
 */
internal class CoverageStatusHandler(
    private val isCovered: Boolean,
    private val adUnit: AdUnit,
    private val adUnitBase: AdUnitBase<*>,
) {
    /** Applies the latest coverage state to playback and tracking. */
    operator fun invoke() {
        Logger.instance.d("runRootViewChecker isCovered: $isCovered")
        if (isCovered) {
            adUnit.sendInternalTrackingEvent(AdEvent.EVENT_AD_COVERAGE_BEGAN)
            // If playback has not started, the pause is deferred with pauseWhenReady instead of
            // calling pause directly.
            if (adUnitBase.isStartedPlaying()) {
                adUnitBase.pause(AdUnit.StateChangeReason.AdCovered)
            } else {
                adUnitBase.pauseWhenReady(AdUnit.StateChangeReason.AdCovered)
            }

            // This flag gates the uncovered branch, so an uncovered reading with no earlier cover
            // does not resume.
            adUnit.wasCovered = true
        } else if (
            (
                adUnit.wasCovered &&
                    AdPlaybackStateManager.isResumeAllowedFor(
                        adUnit.adRequestType,
                    )
                )
        ) {
            adUnit.sendInternalTrackingEvent(AdEvent.EVENT_AD_COVERAGE_ENDED)
            adUnitBase.setIsAudioFocused(true)
            adUnitBase.resume(AdUnit.StateChangeReason.AdUncovered)
            adUnit.wasCovered = false
        }
    }
}
