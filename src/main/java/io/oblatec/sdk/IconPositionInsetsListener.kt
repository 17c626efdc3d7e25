/*
 * Repositions the ad icon whenever the window insets change, using the anchor view's current size
 * and the stored position data.
 */
package io.oblatec.sdk

import android.view.View
import androidx.core.view.WindowInsetsCompat
import io.oblatec.sdk.internal.ad.AdUnitBase

/**
 * Re-computes icon bounds whenever window insets change.
 */
internal class IconPositionInsetsListener(
    private val adUnitBase: AdUnitBase<*>,
    private val adUnit: AdUnit,
    private val anchorView: View,
) : (View, WindowInsetsCompat) -> Unit {
    /** Refreshes the icon placement after the window insets change. */
    override operator fun invoke(
        windowView: View,
        insets: WindowInsetsCompat,
    ) {
        // An icon the user has dragged keeps its own position and is only re-clamped, so stored
        // placement data is skipped.
        if (adUnitBase.hasUserDraggedIcon) {
            adUnitBase.reclampDraggedIconPosition()
            return
        }
        // Stored fractional rect data takes precedence over the named position and offsets.
        if (adUnit.positionManager.positionData.hasIconRectFractions) {
            adUnit.positionManager.reapplyIconRect(adUnit)
        } else {
            // The rewarded popup uses iconPosition when no separate popup position is set.
            val rewardedPopupPosition =
                adUnit.positionManager.positionData.rewardedIconPopupPosition
                    ?: adUnit.positionManager.positionData.iconPosition

            adUnitBase.updateIconPosition(
                adUnit.positionManager.positionData.iconPosition,
                rewardedPopupPosition,
                adUnit.positionManager.positionData.iconXOffset,
                adUnit.positionManager.positionData.iconYOffset,
                anchorView.width,
                anchorView.height,
                insets,
            )
        }
    }
}
