package io.oblatec.sdk

/** Events of audio ads; every method has an empty default, so override only what you need. */
interface AdListener {
    /** An ad was loaded and can be shown. */
    fun onAdAvailable(placementID: String) {}

    /** No ad could be loaded. */
    fun onAdNotAvailable(placementID: String) {}

    /** The ad started to show and play. */
    fun onShow(placementID: String) {}

    /** showAd could not show an ad. */
    fun onShowFailed(placementID: String, reason: String) {}

    /** The ad's impression was tracked. */
    fun onImpression(placementID: String) {}

    /** The user clicked the ad. */
    fun onClick(placementID: String) {}

    /** Playback paused. */
    fun onPause(placementID: String, reason: AdUnit.StateChangeReason) {}

    /** Playback resumed. */
    fun onResume(placementID: String, reason: AdUnit.StateChangeReason) {}

    /** A rewarded ad granted its reward, or rejected it when it did not play to the end. */
    fun onReward(placementID: String, granted: Boolean, rewardType: AdUnit.RewardType, amount: Int) {}

    /** The ad ended and was taken away. */
    fun onClose(placementID: String) {}
}
