/*
 * A rewarded variant of the audio banner view. It passes every constructor value unchanged to
 * AudioBannerAdView, reports the rewarded audio banner placement type, takes its reward type from
 * the banner, and adds a low-volume popup once playback starts.
 */
package io.oblatec.internal.audiobanner

import android.view.View
import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.banner.BannerAdView
import io.oblatec.internal.parameters.OblatecSDKParameters
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.InternalAdListener
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

internal class RewardedAudioBannerAdView constructor(
    private val adViewModel: AdViewModel,
    private val audioAd: AudioAd,
    adView: BannerAdView,
    adListener: InternalAdListener?,
    rootView: View,
    placementId: String,
    transactionId: String,
    eventTrackingManager: EventTrackingManager,
    oblatecSDKParameters: OblatecSDKParameters,
    onPageLoaded: () -> Unit
) : AudioBannerAdView(
    adViewModel,
    audioAd,
    adView,
    adListener,
    rootView,
    placementId,
    transactionId,
    eventTrackingManager,
    oblatecSDKParameters,
    onPageLoaded
) {

    override fun getAdUnitType(): InternalPlacementType = InternalPlacementType.RewardedAudioBannerAd

    /**
     * The reward type is read from the banner's rewardedData on each call, not stored here.
     */
    override fun getRewardType(): AdUnit.RewardType = adView.rewardedData.type

    /**
     * The parent's play runs first. The low-volume popup is then built on the banner view for this
     * audio ad.
     */
    override fun play() {
        super.play()
        lowVolumePopup.buildView(adView, audioAd)
    }
}
