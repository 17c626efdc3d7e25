/*
 * Makes the shared audio ad view a square icon whose action button can be moved to any of four
 * corners after construction.
 */
package io.oblatec.internal.banner

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.placement.IconData
import io.oblatec.sdk.internal.data.placement.RewardedAdData

/** An audio ad shown as a square icon of [IconData.sizeIcon] dp, with its action button in a corner. */
@SuppressLint("ViewConstructor")
class IconAdView internal constructor(
    context: Context,
    iconData: IconData,
    rewardedData: RewardedAdData,
) : AdViewBase<IconData>(context, iconData, rewardedData, iconData.actionButtonType, iconData.progressBarColor) {
    /**
     * Kept in step with the button's layout, because inside the class only setActionButtonPosition
     * writes it.
     */
    internal var actionButtonPosition: AdUnit.ActionButtonPosition = iconData.actionButtonPosition
        private set

    init {
        // Applies the corner from the data at once, replacing the top-end placement the base class
        // gave the button.
        setActionButtonPosition(iconData.actionButtonPosition)
    }

    override fun sizePx(): Pair<Int, Int> = dp(data.sizeIcon) to dp(data.sizeIcon)

    fun setActionButtonPosition(position: AdUnit.ActionButtonPosition) {
        actionButtonPosition = position
        val gravity = when (position) {
            AdUnit.ActionButtonPosition.TopLeft -> Gravity.TOP or Gravity.START
            AdUnit.ActionButtonPosition.TopRight -> Gravity.TOP or Gravity.END
            AdUnit.ActionButtonPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
            AdUnit.ActionButtonPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
        }
        // New layout params replace the old ones outright, so the button is laid out again with
        // the new gravity.
        actionButton.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity)
    }
}
