/*
 * A thin AdUnitBase subclass that passes every constructor argument to the base class. It adds
 * only the placement type, the screen position and the action-button delay, with the last two read
 * from BannerAdView's data.
 */
package io.oblatec.internal.audiobanner

import android.view.View
import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.banner.BannerAdView
import io.oblatec.internal.parameters.OblatecSDKParameters
import io.oblatec.sdk.InternalAdListener
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

/** An audio ad shown as a banner at the top or bottom of the screen. */
internal open class AudioBannerAdView(
    adViewModel: AdViewModel,
    audioAd: AudioAd,
    adView: BannerAdView,
    adListener: InternalAdListener?,
    rootView: View,
    placementId: String,
    transactionId: String,
    eventTrackingManager: EventTrackingManager,
    oblatecSDKParameters: OblatecSDKParameters,
    onPageLoaded: () -> Unit,
) : AdUnitBase<BannerAdView>(
    adViewModel, audioAd, adView, adListener, rootView, placementId, transactionId, eventTrackingManager, oblatecSDKParameters, onPageLoaded
) {
    override fun getAdUnitType(): InternalPlacementType = InternalPlacementType.AudioBannerAd

    /**
     * Placement uses the banner position stored in the view's data.
     */
    override fun place() = updateBannerPosition(adView.data.bannerPosition)

    /**
     * The delay is in milliseconds but typed Float, as the view's data holds it.
     */
    override fun actionButtonDelayMillis(): Float = adView.data.actionButtonDelayMillis
}
