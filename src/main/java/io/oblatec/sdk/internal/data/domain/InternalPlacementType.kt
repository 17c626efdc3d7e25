/*
 * Each type is one pairing of two flags: icon or banner, and rewarded or not.
 */
package io.oblatec.sdk.internal.data.domain

/** The four audio ad types. */
enum class InternalPlacementType(val isIconAd: Boolean, val isRewardedAd: Boolean) {
    AudioBannerAd(false, false),
    AudioIconAd(true, false),
    RewardedAudioBannerAd(false, true),
    RewardedAudioIconAd(true, true),
}
