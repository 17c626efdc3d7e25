package io.oblatec.sdk

import io.oblatec.internal.adevents.AdEvent
import io.oblatec.sdk.internal.ad.AdPlaybackStateManager

/** Pauses a playing plain ad before a rewarded ad is shown. */
internal class PausePlainAdForRewardedShow {
    /** Pauses the plain ad when it is playing and tracks the rewarded ad start on it. */
    operator fun invoke() {
        val plainAd = AdPlaybackStateManager.plainAdUnit
        if (plainAd?.isPlaying() == true) {
            plainAd.pause(AdUnit.StateChangeReason.OtherOblatecPlacementStart)
        }
        // The rewarded start is tracked on any plain ad, even one that is not playing.
        plainAd?.track(AdEvent.EVENT_REWARDED_AD_BEGAN)
    }
}
