/*
 * Keeps the developer-requested positions for a unit's banner, icon and rewarded popups in one
 * mutable AudioAdPositionData, and pushes them onto the loaded base ad unit when there is one.
 * Icon placement has two exclusive modes: an ordinal position with offsets, or a fractional rect
 * inside the host's game view, which is turned into pixels by computeRectPlacement, applyPlacement
 * and placeIconForBase. Rect placement needs a laid-out root view, so it is deferred with post
 * when the size is still zero. The stored values also feed createBannerView and createIconView, so
 * setters called before a view exists still take effect.
 */
package io.oblatec.internal.iconplacement

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.core.view.ViewCompat
import io.oblatec.internal.banner.BannerAdView
import io.oblatec.internal.banner.IconAdView
import io.oblatec.internal.device.ConnectivityUtils
import io.oblatec.internal.device.WindowInsetsHelper
import io.oblatec.internal.device.reposition
import io.oblatec.internal.values.DefaultActionButtonPositionValue
import io.oblatec.internal.values.UserActionButtonPositionValue
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.AudioAdPositionData
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.placement.BannerData
import io.oblatec.sdk.internal.data.placement.IconData
import io.oblatec.sdk.internal.data.placement.RewardedAdData
import kotlin.math.roundToInt

/**
 * Positioning for an ad unit's banner, icon and rewarded popups, including rect-based icon
 * placement. State is kept in [positionData].
 */
internal class AdIconPositioner {
    /** Developer-requested positions and icon rect fractions. */
    internal var positionData: AudioAdPositionData = AudioAdPositionData()

    /**
     * Only BannerPopUp selects the banner popup position; a null or any other popup type gets the
     * icon popup position, which is itself null until setRewardedPopupIconPosition has run.
     */
    fun getPopupPosition(rewardedPopUpType: AdUnit.PopUpType?): AdPosition? =
        if (rewardedPopUpType == AdUnit.PopUpType.BannerPopUp) {
            positionData.rewardedBannerPopupPosition
        } else {
            positionData.rewardedIconPopupPosition
        }

    fun setBannerPosition(pos: AdPosition.BannerPosition) {
        positionData.bannerPosition = pos
    }

    /**
     * Saves the fractions and applies them to the loaded base, if any.
     */
    fun applyIconRect(
        adUnit: AdUnit,
        leftFrac: Float,
        bottomFrac: Float,
        rightFrac: Float,
        topFrac: Float,
        iconPositionOrdinal: Int,
        draggable: Boolean = false,
    ) {
        // The fractions are saved even when no base is loaded yet, so reapplyIconRect or
        // computeAndApplyIconRect can resolve them later.
        positionData.iconDraggable = draggable
        positionData.iconRectLeftFrac = leftFrac
        positionData.iconRectBottomFrac = bottomFrac
        positionData.iconRectRightFrac = rightFrac
        positionData.iconRectTopFrac = topFrac
        positionData.iconRectPositionOrdinal = iconPositionOrdinal
        positionData.hasIconRectFractions = true
        // -1 marks the pixel position as unresolved until applyPlacement writes real values;
        // createIconView passes these through as placedX and placedY.
        positionData.iconRectXPx = -1
        positionData.iconRectYPx = -1
        // With no loaded base, the call only records the state above.
        adUnit.adUnit?.let { base ->
            base.applyDeveloperPositioning {
                // Reset any user drag before placing the icon.
                base.iconDraggable = draggable
                base.clearUserDraggedIcon()
                // Defer placement until the root view has been laid out.
                val rv = base.rootView
                // computeRectPlacement returns null for a zero-sized root, so placing immediately
                // before layout would silently do nothing.
                if (rv.width > 0 && rv.height > 0) {
                    placeIconForBase(adUnit, base)
                } else {
                    rv.post { placeIconForBase(adUnit, base) }
                }
            }
        }
    }

    /** Re-applies the saved icon rect against the current host size. */
    fun reapplyIconRect(adUnit: AdUnit) {
        // After applyIconPosition clears the flag, there is no rect to reapply, and the ordinal
        // placement is left untouched.
        if (!positionData.hasIconRectFractions) return
        adUnit.adUnit?.let { base -> placeIconForBase(adUnit, base) }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun computeRectPlacement(rootView: View): IconPlacement? {
        // A null result makes every caller return early without changing positionData or the icon
        // size.
        if (rootView.width <= 0 || rootView.height <= 0) return null
        val basis = gameViewBasis(rootView)
        return computeIconPlacement(
            basis = basis,
            dpiScale = ConnectivityUtils.getDeviceDensityPixelScale(rootView.context),
            leftFrac = positionData.iconRectLeftFrac,
            bottomFrac = positionData.iconRectBottomFrac,
            rightFrac = positionData.iconRectRightFrac,
            topFrac = positionData.iconRectTopFrac,
            iconPositionOrdinal = positionData.iconRectPositionOrdinal,
        )
    }

    /**
     * Basis rect (window coordinates, px) that a rect placement is measured against: the first
     * child of the content view when available, else the root view.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun gameViewBasis(rootView: View): BasisRect {
        val decor = rootView.findViewById<View?>(android.R.id.content)
        // When the content view is a ViewGroup with no children, getChildAt(0) is null and the
        // content view itself is used; a content view that is not a ViewGroup is used directly.
        val gameView = (decor as? ViewGroup)?.getChildAt(0) ?: decor
        if (gameView == null || gameView.width <= 0 || gameView.height <= 0) {
            // The fallback basis starts at the window origin and uses the root view's own size.
            return BasisRect(0, 0, rootView.width, rootView.height)
        }
        // Example: a game view at window offset (0, 63) with size 1080 by 2337 gives BasisRect(0,
        // 63, 1080, 2337), so the rect's output coordinates stay absolute in the window.
        val loc = IntArray(2)
        gameView.getLocationInWindow(loc)
        return BasisRect(loc[0], loc[1], gameView.width, gameView.height)
    }

    /**
     * Applies an icon position and offsets to the base ad unit.
     */
    fun applyIconPosition(
        adUnit: AdUnit,
        pos: AdPosition.IconPosition,
        x: Int,
        y: Int,
        draggable: Boolean = false,
    ) {
        // Stores the ordinal-mode values first, so a base that loads later can still be built from
        // them by createIconView.
        positionData.iconDraggable = draggable
        positionData.iconPosition = pos
        positionData.iconXOffset = x
        positionData.iconYOffset = y
        // An ordinal-based position placement replaces any rect positioning.
        positionData.hasIconRectFractions = false
        adUnit.adUnit?.let { base ->
            base.applyDeveloperPositioning {
                base.iconDraggable = draggable
                base.clearUserDraggedIcon()
                // When no rewarded icon popup position is stored, the popup follows the icon's own
                // position.
                val rv = base.rootView
                // Apply upon confirmation of window insets
                WindowInsetsHelper.doOnApplyWindowInsets(rv) { _, insets ->
                    base.updateIconPosition(
                        iconPosition = pos,
                        popupPosition = positionData.rewardedIconPopupPosition ?: pos,
                        xOffset = x,
                        yOffset = y,
                        gameAreaWidth = rv.width,
                        gameAreaHeight = rv.height,
                        windowInsets = insets,
                    )
                }
            }
        }
    }

    /**
     * The position is always stored, but a live popup is moved only for RewardedAudioBannerAd
     * units. The move uses zero offsets and never allows the unsafe zone, and it does not clear a
     * user-dragged popup.
     */
    fun setRewardedPopupBannerPosition(
        adUnit: AdUnit,
        pos: AdPosition.BannerPosition,
    ) {
        positionData.rewardedBannerPopupPosition = pos
        if (adUnit.adRequestType == InternalPlacementType.RewardedAudioBannerAd) {
            adUnit.adUnit?.let { base ->
                base.lowVolumePopup.popUp?.let { popUp ->
                    popUp.reposition(
                        parentWidth = base.rootView.width,
                        parentHeight = base.rootView.height,
                        iconPosition = pos,
                        xOffset = 0,
                        yOffset = 0,
                        insets = ViewCompat.getRootWindowInsets(base.rootView),
                        allowUnsafeZone = false,
                    )
                }
            }
            // This is mirrored into rewardedData only when the request type matches, so other ad
            // types keep their previous value there.
            adUnit.rewardedData.rewardedPopupPosition = pos
        }
    }

    fun setRewardedPopupIconPosition(
        adUnit: AdUnit,
        pos: AdPosition.IconPosition,
        xOffset: Int = 0,
        yOffset: Int = 0,
        allowUnsafeZone: Boolean,
    ) {
        // The offsets are stored for every unit, but they are applied and copied into rewardedData
        // only for RewardedAudioIconAd units.
        positionData.rewardedIconPopupPosition = pos
        positionData.rewardedPopupXOffset = xOffset
        positionData.rewardedPopupYOffset = yOffset
        if (adUnit.adRequestType == InternalPlacementType.RewardedAudioIconAd) {
            adUnit.adUnit?.let { base ->
                base.applyDeveloperPositioning {
                    // Clears any user drag, so the developer position is not overridden by where
                    // the user left the popup.
                    base.clearUserDraggedPopup()
                    base.lowVolumePopup.popUp?.let { popUp ->
                        popUp.reposition(
                            parentWidth = base.rootView.width,
                            parentHeight = base.rootView.height,
                            iconPosition = pos,
                            xOffset = xOffset,
                            yOffset = yOffset,
                            insets = ViewCompat.getRootWindowInsets(base.rootView),
                            allowUnsafeZone = allowUnsafeZone,
                        )
                    }
                }
            }
            adUnit.rewardedData.rewardedPopupPosition = pos
            adUnit.rewardedData.rewardedPopupXOffset = xOffset
            adUnit.rewardedData.rewardedPopupYOffset = yOffset
        }
    }

    fun setIconActionButtonPosition(
        adUnit: AdUnit,
        actionButtonPosition: AdUnit.ActionButtonPosition?,
        setByUser: Boolean = true,
    ) {
        // The wrapper type records whether the value came from the user or from a default; both
        // kinds go into the same field, and getEffectiveActionButtonPosition reads either one.
        val actionButtonPositionValue =
            if (setByUser) {
                UserActionButtonPositionValue(actionButtonPosition)
            } else {
                DefaultActionButtonPositionValue(actionButtonPosition)
            }
        positionData.iconActionButtonPosition = actionButtonPositionValue

        // Apply position value instantly
        if (adUnit.adRequestType.isIconAd && !adUnit.adRequestType.isRewardedAd) {
            actionButtonPosition?.let { (adUnit.adUnit?.adView as? IconAdView)?.setActionButtonPosition(it) }
        }
    }

    /** Returns the stored icon action-button position, or [defaultSupplier]'s value when none is set. */
    fun getEffectiveActionButtonPosition(defaultSupplier: () -> AdUnit.ActionButtonPosition): AdUnit.ActionButtonPosition =
        positionData.iconActionButtonPosition.value ?: defaultSupplier()

    /** Computes the saved icon rect against the activity's root view and stores the placement. */
    fun computeAndApplyIconRect(
        activity: Activity,
        adUnit: AdUnit,
    ) {
        // Uses the activity's decor root instead of a base's root view. It updates only
        // positionData and the unit's icon size and moves no view, which readies placedX and
        // placedY for createIconView.
        if (!positionData.hasIconRectFractions) return
        val root = activity.window.decorView.rootView
        val placement = computeRectPlacement(root) ?: return
        applyPlacement(placement, root)
        adUnit.iconSize = placement.sizeDp
    }

    fun createBannerView(
        activity: Activity,
        progressBarColor: Int,
        actionButtonType: AdUnit.ActionButtonType,
        actionButtonDelayMillis: Float,
        windowFlags: Int,
        rewardedData: RewardedAdData,
    ): BannerAdView {
        // The margin and default sizes are fixed at zero and the progress bar is always shown;
        // only the banner position comes from positionData.
        val bannerData =
            BannerData(
                bannerPosition = positionData.bannerPosition,
                bottomMarginPercent = 0,
                defaultBannerHeight = 0,
                defaultBannerWidth = 0,
                progressBarColor = progressBarColor,
                actionButtonType = actionButtonType,
                actionButtonDelayMillis = actionButtonDelayMillis,
                windowFlags = windowFlags,
                showProgressBar = true,
            )
        return BannerAdView(
            context = activity,
            bannerData = bannerData,
            rewardedData = rewardedData,
        )
    }

    fun createIconView(
        activity: Activity,
        sizeIcon: Int,
        progressBarColor: Int,
        actionButtonType: AdUnit.ActionButtonType,
        actionButtonDelayMillis: Float,
        windowFlags: Int,
        actionButtonPosition: AdUnit.ActionButtonPosition,
        rewardedData: RewardedAdData,
        actionButtonCountdownSeconds: Int?,
    ): IconAdView {
        // Reads positionData at creation time, so position changes made after this call reach the
        // view only through the apply methods.
        val position = positionData.iconPosition
        val xOffset = positionData.iconXOffset
        val yOffset = positionData.iconYOffset
        val draggable = positionData.iconDraggable
        // Pixel position only when rect fractions are set; otherwise -1.
        val placedX = if (positionData.hasIconRectFractions) positionData.iconRectXPx else -1
        val placedY = if (positionData.hasIconRectFractions) positionData.iconRectYPx else -1

        val iconData =
            IconData(
                position = position,
                xOffset = xOffset,
                yOffset = yOffset,
                sizeIcon = sizeIcon,
                progressBarColor = progressBarColor,
                actionButtonType = actionButtonType,
                actionButtonDelayMillis = actionButtonDelayMillis,
                windowFlags = windowFlags,
                actionButtonPosition = actionButtonPosition,
                actionButtonVisibilityTimeSec = actionButtonCountdownSeconds,
                isDraggable = draggable,
                placedX = placedX,
                placedY = placedY,
            )
        return IconAdView(
            context = activity,
            iconData = iconData,
            rewardedData = rewardedData,
        )
    }

    /** Computes the rect placement for the current host size and applies it to [base]. */
    fun placeIconForBase(
        adUnit: AdUnit,
        base: io.oblatec.sdk.internal.ad.AdUnitBase<*>,
    ) {
        // Unlike computeAndApplyIconRect, this also moves the live icon, using the base's own root
        // view.
        val root = base.rootView
        val placement = computeRectPlacement(root) ?: return
        applyPlacement(placement, root)
        adUnit.iconSize = placement.sizeDp
        // Move the view to the measured pixels directly, without insets.
        val popupPosition =
            positionData.rewardedIconPopupPosition ?: AdPosition.IconPosition.BottomLeft
        val measuredPos =
            placement.xPx to placement.yPx
        // BottomLeft matches the pivot that applyPlacement stores, and passing the measured pixels
        // as initialIconPosition lets the view take the absolute window position computed from the
        // rect.
        base.updateIconPosition(
            iconPosition = AdPosition.IconPosition.BottomLeft,
            popupPosition = popupPosition,
            xOffset = positionData.iconXOffset,
            yOffset = positionData.iconYOffset,
            gameAreaWidth = root.width,
            gameAreaHeight = root.height,
            windowInsets = null,
            initialIconPosition = measuredPos,
        )
    }

    /**
     * Fills DP offsets from the measured placement:
     * offsetX = xPx / den, offsetY = (rootHeight - yPx - sizePx) / den.
     */
    fun applyPlacement(
        placement: IconPlacement,
        rootView: View,
    ) {
        // Example: den 2.75, xPx 100, yPx 1800, sizePx 330 and a root height of 2400 give xOffset
        // round(36.36) = 36 and yOffset round(270 / 2.75 = 98.18) = 98. The Int numerators are
        // divided by a Float, so nothing is truncated before rounding.
        val den = ConnectivityUtils.getDeviceDensityPixelScale(rootView.context)
        // Forced to BottomLeft because both offsets are measured from the root's bottom-left
        // corner, whatever pivot the rect used.
        positionData.iconPosition = AdPosition.IconPosition.BottomLeft
        positionData.iconRectXPx = placement.xPx
        positionData.iconRectYPx = placement.yPx
        positionData.iconXOffset = (placement.xPx / den).roundToInt()
        positionData.iconYOffset =
            ((rootView.height - placement.yPx - placement.sizePx) / den).roundToInt()
    }

    /**
     * Pure placement math (no view access): the rect is relative to the basis rect (px), the icon
     * pivot is [AdPosition.IconPosition]; size is the largest DP in [70..120] step 5 that fits the
     * rect, or 70.
     */
    internal fun computeIconPlacement(
        basis: BasisRect,
        dpiScale: Float,
        leftFrac: Float,
        bottomFrac: Float,
        rightFrac: Float,
        topFrac: Float,
        iconPositionOrdinal: Int,
    ): IconPlacement? {
        // Map fractions into the basis rect (origins kept for absolute output coordinates).
        val left = basis.left + leftFrac * basis.width
        val right = basis.left + rightFrac * basis.width
        // The fractions count upward from the bottom, so topFrac 1 is the basis top edge. Example:
        // with top 63, height 2337, topFrac 0.9 and bottomFrac 0.1, the top is 296.7 px and the
        // bottom is 2166.3 px.
        val top = basis.top + (1f - topFrac) * basis.height
        val bottom = basis.top + (1f - bottomFrac) * basis.height
        val rw = right - left
        val rh = bottom - top
        // A zero-width, zero-height or inverted rect, such as leftFrac greater than rightFrac,
        // yields no placement.
        if (rw <= 0f || rh <= 0f) return null

        val pivot =
            AdPosition.IconPosition.entries.getOrElse(iconPositionOrdinal) {
                AdPosition.IconPosition.BottomLeft
            }

        // Largest size from 120 down to 70 dp, step 5, that fits rect W and H; 70 otherwise.
        var sizeDp = 70
        // Example: dpiScale 2.75 and a rect of 300 by 500 px. 120, 115 and 110 dp give 330, 316.25
        // and 302.5 px, which are too wide, and 105 dp (288.75 px) fits. If even 70 dp does not
        // fit, sizeDp stays 70 and the icon overflows the rect.
        for (candidate in 120 downTo 70 step 5) {
            val candidatePx = candidate * dpiScale
            if (candidatePx <= rw && candidatePx <= rh) {
                sizeDp = candidate
                break
            }
        }
        val iconPx = sizeDp * dpiScale

        // The pivot puts the icon's matching corner or edge-center on that point of the rect; the
        // center cases split the leftover space (rw or rh minus iconPx) evenly on both sides.
        val (x, y) =
            when (pivot) {
                AdPosition.IconPosition.BottomLeft -> left to (bottom - iconPx)
                AdPosition.IconPosition.BottomRight -> (right - iconPx) to (bottom - iconPx)
                AdPosition.IconPosition.BottomCenter -> (left + (rw - iconPx) / 2f) to (bottom - iconPx)
                AdPosition.IconPosition.TopLeft -> left to top
                AdPosition.IconPosition.TopRight -> (right - iconPx) to top
                AdPosition.IconPosition.TopCenter -> (left + (rw - iconPx) / 2f) to top
                AdPosition.IconPosition.CenterLeft -> left to (top + (rh - iconPx) / 2f)
                AdPosition.IconPosition.CenterRight -> (right - iconPx) to (top + (rh - iconPx) / 2f)
                AdPosition.IconPosition.Centered -> (left + (rw - iconPx) / 2f) to (top + (rh - iconPx) / 2f)
            }
        // Each value is rounded on its own, so sizePx can differ slightly from sizeDp times
        // dpiScale, and applyPlacement uses this rounded size.
        return IconPlacement(
            xPx = x.roundToInt(),
            yPx = y.roundToInt(),
            sizePx = iconPx.roundToInt(),
            sizeDp = sizeDp,
        )
    }
}
