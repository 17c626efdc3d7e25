/*
 * Adapts AdUnitBase to an audio ad shown as an IconAdView, with the rewarded flag choosing the
 * placement type and whether the low-volume popup is offered. place() passes the icon's slot,
 * offsets and any stored placement to updateIconPosition, together with the root view's current
 * size and insets, and then sets draggability. play() runs base playback before the rewarded popup
 * check.
 */
package io.oblatec.internal.audiobanner

import android.view.View
import androidx.core.view.ViewCompat
import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.banner.IconAdView
import io.oblatec.internal.parameters.OblatecSDKParameters
import io.oblatec.sdk.InternalAdListener
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

/** An audio ad shown as an icon; the rewarded one asks for the volume to be raised when it is low. */
internal class AudioIconAdView(
    adViewModel: AdViewModel,
    private val audioAd: AudioAd,
    adView: IconAdView,
    adListener: InternalAdListener?,
    rootView: View,
    placementId: String,
    transactionId: String,
    eventTrackingManager: EventTrackingManager,
    oblatecSDKParameters: OblatecSDKParameters,
    private val rewarded: Boolean,
    onPageLoaded: () -> Unit,
) : AdUnitBase<IconAdView>(
    adViewModel, audioAd, adView, adListener, rootView, placementId, transactionId, eventTrackingManager, oblatecSDKParameters, onPageLoaded
) {
    override fun getAdUnitType(): InternalPlacementType =
        if (rewarded) InternalPlacementType.RewardedAudioIconAd else InternalPlacementType.AudioIconAd

    override fun place() {
        val data = adView.data
        // A stored placement is passed only when both coordinates are zero or more, so placedX 120
        // with placedY -1 gives null. The popup slot falls back to the icon's own slot.
        updateIconPosition(
            data.position, adView.rewardedData.rewardedPopupPosition ?: data.position, data.xOffset, data.yOffset,
            rootView.width, rootView.height, ViewCompat.getRootWindowInsets(rootView),
            initialIconPosition = if (data.placedX >= 0 && data.placedY >= 0) data.placedX to data.placedY else null,
        )
        iconDraggable = data.isDraggable
    }

    override fun actionButtonDelayMillis(): Float = adView.data.actionButtonDelayMillis

    override fun play() {
        super.play()
        if (rewarded) lowVolumePopup.buildView(adView, audioAd)
    }
}
