package io.oblatec.sdk.internal.data.placement

import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit

/** How an audio banner view is laid out and decorated. */
data class BannerData(
    val bannerPosition: AdPosition.BannerPosition,
    val bottomMarginPercent: Int,
    val defaultBannerHeight: Int,
    val defaultBannerWidth: Int,
    val progressBarColor: Int,
    val actionButtonType: AdUnit.ActionButtonType,
    val actionButtonDelayMillis: Float,
    val windowFlags: Int,
    val showProgressBar: Boolean,
)

/** How an audio icon view is laid out and decorated; placedX/placedY are -1 unless rect-placed. */
data class IconData(
    val position: AdPosition.IconPosition,
    val xOffset: Int,
    val yOffset: Int,
    val sizeIcon: Int,
    val progressBarColor: Int,
    val actionButtonType: AdUnit.ActionButtonType,
    val actionButtonDelayMillis: Float,
    val windowFlags: Int,
    val actionButtonPosition: AdUnit.ActionButtonPosition,
    val actionButtonVisibilityTimeSec: Int?,
    val isDraggable: Boolean,
    val placedX: Int,
    val placedY: Int,
)

/** The reward of a rewarded ad, and where its low-volume popup goes (offsets: rewarded icon ads only). */
data class RewardedAdData(
    val type: AdUnit.RewardType = AdUnit.RewardType.Coins,
    val amount: Int = 0,
    var rewardedPopupPosition: AdPosition? = null,
    var rewardedPopupXOffset: Int = 0,
    var rewardedPopupYOffset: Int = 0,
) {
    /** The popup's offsets at [position]: a banner position takes none. */
    fun popupOffsetsAt(position: AdPosition): Pair<Int, Int> =
        if (position is AdPosition.IconPosition) rewardedPopupXOffset to rewardedPopupYOffset else 0 to 0
}
