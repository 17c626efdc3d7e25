/*
 * Holds mutable placement settings for an audio ad's banner, icon and rewarded popup, starting
 * from defaults such as a bottom-centre banner and a bottom-right icon offset by 10 on each axis.
 */
package io.oblatec.sdk.internal.data

import io.oblatec.internal.values.ActionButtonPositionValue
import io.oblatec.internal.values.DefaultActionButtonPositionValue
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit

/**
 * Every property is a constructor var, so the generated equals, hashCode and copy cover all of
 * them, and changing a field after storing an instance in a hash-based collection changes its
 * hash. The icon rectangle fractions start at 0 with hasIconRectFractions false, and the icon
 * rectangle pixel coordinates start at -1.
 */
internal data class AudioAdPositionData(
    var bannerPosition: AdPosition.BannerPosition = AdPosition.BannerPosition.BottomCenter,
    var iconPosition: AdPosition.IconPosition = AdPosition.IconPosition.BottomRight,
    var iconXOffset: Int = 10,
    var iconYOffset: Int = 10,
    var iconDraggable: Boolean = false,
    var rewardedBannerPopupPosition: AdPosition.BannerPosition? = null,
    var rewardedIconPopupPosition: AdPosition.IconPosition? = null,
    var rewardedPopupXOffset: Int = 0,
    var rewardedPopupYOffset: Int = 0,
    var iconActionButtonPosition: ActionButtonPositionValue<AdUnit.ActionButtonPosition> = DefaultActionButtonPositionValue(
        null,
    ),
    var iconRectLeftFrac: Float = 0f,
    var iconRectBottomFrac: Float = 0f,
    var iconRectRightFrac: Float = 0f,
    var iconRectTopFrac: Float = 0f,
    var iconRectPositionOrdinal: Int = 0,
    var hasIconRectFractions: Boolean = false,
    var iconRectXPx: Int = -1,
    var iconRectYPx: Int = -1,
)
