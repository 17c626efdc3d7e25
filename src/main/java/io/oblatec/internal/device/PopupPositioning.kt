/*
 * Works out where an ad's popup or icon goes inside a parent view, and moves PopupWindows there.
 * computeSafeInsets turns window insets into the padding to keep clear. positionByAdPosition uses
 * that padding to resolve one of the icon or banner slots and clamps the result into the parent.
 * reposition measures a popup and applies those coordinates with update. For dragged icons,
 * clampIconPosition keeps a position inside the safe area and iconDropPosition maps a drop to its
 * nearest corner and margins.
 */
package io.oblatec.internal.device

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import io.oblatec.internal.logging.Logger
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdPosition.BannerPosition
import io.oblatec.sdk.AdPosition.IconPosition
import kotlin.math.max

/**
 * Reads the system-bar and display-cutout insets and returns the padding to keep clear.
 *
 * Returns `null` when any inset reads negative. A missing [insets] counts as no insets.
 *
 * With a [rootView], an inset that already lies outside the parent is not applied again:
 * in landscape the left/right inset moves to `excludedLeft` / `excludedRight`, in portrait
 * the top/bottom inset is dropped.
 *
 * @param allowUnsafeZone when true, every inset collapses to 0.
 */
fun computeSafeInsets(
    parentWidth: Int,
    parentHeight: Int,
    insets: WindowInsetsCompat?,
    allowUnsafeZone: Boolean,
    rootView: View?
): SafeInsets? {
    // System bars and display cutout are merged into one Insets, and each side takes the larger of
    // the two.
    val safe = insets?.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
    ) ?: Insets.NONE
    // These hold the insets still to apply. They start from the merged values and can only be
    // cleared below.
    var left = safe.left
    var top = safe.top
    var right = safe.right
    var bottom = safe.bottom
    // A negative inset makes the whole result null, and positionByAdPosition then centers the
    // child instead.
    if (left < 0 || top < 0 || right < 0 || bottom < 0) return null

    // A square parent counts as portrait, for example 1080x1080.
    val isLandscape = parentWidth > parentHeight

    // These record the landscape side insets that lie outside the parent, so that
    // positionByAdPosition can add them back as shifts.
    var excludedLeft = 0
    var excludedRight = 0

    if (rootView != null) {
        // Real metrics give the full display size including system bars, and the parent's size is
        // compared against that.
        val realDm = DisplayMetrics()
        // With no display attached, the real size stays 0, so no inset below is treated as already
        // outside the parent.
        rootView.display?.getRealMetrics(realDm)
        val realW = realDm.widthPixels
        val realH = realDm.heightPixels

        if (isLandscape) {
            val leftInset = safe.left
            // The inset lies outside the parent when the parent fits beside it. Example: real
            // width 2400, left inset 80, parent 2320 gives excludedLeft 80 and left 0.
            if (leftInset > 0 && parentWidth <= realW - leftInset) {
                excludedLeft = leftInset
                left = 0
            }
            val rightInset = safe.right
            // This is checked separately from the left, so both sides can be excluded at once. For
            // example, real width 2400 with insets of 80 on each side and a parent of 2240
            // excludes both.
            if (rightInset > 0 && parentWidth <= realW - rightInset) {
                excludedRight = rightInset
                right = 0
            }
        } else {
            val topInset = safe.top
            // With real height 2400 and a top inset of 100, a parent of 2300 drops the top inset
            // to 0, while a parent of 2400 keeps 100.
            if (topInset > 0 && parentHeight <= realH - topInset) {
                top = 0
            }
            val bottomInset = safe.bottom
            // The bottom inset is dropped only on an exact match of parent height to real height
            // minus the inset, unlike the top.
            if (bottomInset > 0 && parentHeight == realH - bottomInset) {
                // With real height 2400 and a bottom inset of 120, a parent of 2280 drops the
                // inset, while a parent of 2200 keeps 120.
                bottom = 0
            }
        }
    }

    // Only the applied insets are cleared; excludedLeft and excludedRight keep their values.
    if (allowUnsafeZone) {
        left = 0
        top = 0
        right = 0
        bottom = 0
    }

    // Top and bottom have no excluded counterpart, so a dropped portrait inset is absent from the
    // result.
    return SafeInsets(
        left = left,
        top = top,
        right = right,
        bottom = bottom,
        excludedLeft = excludedLeft,
        excludedRight = excludedRight
    )
}

/**
 * Clamps an icon's top-left position into the area inside [safe].
 *
 * When the icon does not fit, x/y stick to the upper-left safe bound.
 */
fun clampIconPosition(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    parentWidth: Int,
    parentHeight: Int,
    safe: SafeInsets
): Pair<Int, Int> {
    val left = safe.left
    val top = safe.top
    // The lower bound keeps maxX at or above left, so coerceIn gets a valid range. Example: parent
    // 100, right 10, width 120 gives maxX 10 and x 10.
    val maxX = (parentWidth - safe.right - width).coerceAtLeast(left)
    val maxY = (parentHeight - safe.bottom - height).coerceAtLeast(top)
    // Take safe insets of left 0, top 50, right 0 and bottom 30, a 1080x1920 parent and a 200x200
    // icon. Then x 1000 becomes 880 and y 10 becomes 50.
    val clampedX = x.coerceIn(left, maxX)
    val clampedY = y.coerceIn(top, maxY)
    return clampedX to clampedY
}

/**
 * Picks the corner nearest to a dropped icon and returns it with the icon's distance
 * from that corner's edges.
 */
fun iconDropPosition(x: Int, y: Int, width: Int, height: Int, parentWidth: Int, parentHeight: Int): IconDropPosition {
    // dx and dy are the gaps from the icon's right and bottom edges to the parent's edges. They
    // are negative when the icon hangs past an edge.
    val dx = parentWidth - x - width
    val dy = parentHeight - y - height
    // Ties go to the left and top corners. Example: parent 1000, width 100, x 450 gives dx 450, so
    // TopLeft or BottomLeft with marginX 450.
    val isLeftHalf = x <= dx
    val isTopHalf = y <= dy
    val adPosition =
        when {
            isTopHalf && isLeftHalf -> AdPosition.IconPosition.TopLeft
            isTopHalf -> AdPosition.IconPosition.TopRight
            isLeftHalf -> AdPosition.IconPosition.BottomLeft
            else -> AdPosition.IconPosition.BottomRight
        }
    val marginX = if (isLeftHalf) x else dx
    // Take a 1000x2000 parent and a 100x100 icon at 700, 1500. Then dx is 200 and dy is 400,
    // giving BottomRight with margins 200 and 400.
    val marginY = if (isTopHalf) y else dy
    return IconDropPosition(adPosition = adPosition, marginX = marginX, marginY = marginY)
}

/**
 * Resolves popup top-left coordinates for [adPosition] on a [parentWidth]x[parentHeight]
 * parent whose child is [childWidth]x[childHeight].
 *
 * Edge slots keep at least the safe inset from their edge, or the offset if larger; the
 * result is kept inside the parent. When the insets can't be used, the child is centered.
 */
fun positionByAdPosition(
    parentWidth: Int,
    parentHeight: Int,
    childWidth: Int,
    childHeight: Int,
    adPosition: AdPosition,
    xOffset: Int = 0,
    yOffset: Int = 0,
    insets: WindowInsetsCompat? = null,
    allowUnsafeZone: Boolean = false,
    rootView: View? = null
): Pair<Int, Int> {
    // That centering uses the whole parent and skips the final clamp, so a child wider than the
    // parent gets a negative coordinate: parent 1080 and child 1200 give x -60.
    val safe = computeSafeInsets(parentWidth, parentHeight, insets, allowUnsafeZone, rootView)
        ?: return (parentWidth - childWidth) / 2 to (parentHeight - childHeight) / 2

    val isLandscape = parentWidth > parentHeight
    Logger.instance.i("Orientation: ${if (isLandscape) "Landscape" else "Portrait"}")

    val leftInset = safe.left
    val topInset = safe.top
    val rightInset = safe.right
    val bottomInset = safe.bottom
    val excludedLeft = safe.excludedLeft
    val excludedRight = safe.excludedRight

    // Center slots center inside this inset-free area, not the whole parent.
    val sW = parentWidth - leftInset - rightInset
    val sH = parentHeight - topInset - bottomInset

    // In landscape, left slots add the inset moved outside the parent to xOffset, and right slots
    // shift right by excludedRight.
    val lm = if (isLandscape) xOffset + excludedLeft else xOffset
    val rm = if (isLandscape) excludedRight else 0

    val (x, y) =
        when (adPosition) {
            // Edge slots take the larger of inset and offset, not their sum. An inset of 50 with
            // an offset of 20 gives 50, and with an offset of 70 gives 70.
            IconPosition.TopLeft ->
                leftMargin(leftInset, lm) to topMargin(topInset, yOffset)
            IconPosition.TopCenter ->
                leftInset + (sW - childWidth) / 2 to topMargin(topInset, yOffset)
            // The right margin uses xOffset alone, and rm is added afterwards. For example, parent
            // 2240, xOffset 100, child 300 and excludedRight 80 give x 1920.
            IconPosition.TopRight ->
                parentWidth - rightMargin(rightInset, xOffset) - childWidth + rm to
                    topMargin(topInset, yOffset)
            // Vertical centering happens within the inset-free height, starting below the top
            // inset.
            IconPosition.CenterLeft ->
                leftMargin(leftInset, lm) to topInset + (sH - childHeight) / 2
            IconPosition.Centered ->
                leftInset + (sW - childWidth) / 2 to topInset + (sH - childHeight) / 2
            IconPosition.CenterRight ->
                parentWidth - rightMargin(rightInset, xOffset) - childWidth + rm to
                    topInset + (sH - childHeight) / 2
            IconPosition.BottomLeft ->
                leftMargin(leftInset, lm) to
                    parentHeight - bottomMargin(bottomInset, yOffset) - childHeight
            IconPosition.BottomCenter ->
                leftInset + (sW - childWidth) / 2 to
                    parentHeight - bottomMargin(bottomInset, yOffset) - childHeight
            IconPosition.BottomRight ->
                parentWidth - rightMargin(rightInset, xOffset) - childWidth + rm to
                    parentHeight - bottomMargin(bottomInset, yOffset) - childHeight
            // Banner slots ignore xOffset and yOffset and sit directly on the inset.
            BannerPosition.TopCenter ->
                leftInset + (sW - childWidth) / 2 to topInset
            BannerPosition.BottomCenter ->
                leftInset + (sW - childWidth) / 2 to parentHeight - bottomInset - childHeight
        }

    // The upper bound is at least 0, so a child wider or taller than the parent is pinned at 0.
    val cx = x.coerceIn(0, (parentWidth - childWidth).coerceAtLeast(0))
    val cy = y.coerceIn(0, (parentHeight - childHeight).coerceAtLeast(0))
    return cx to cy
}

/**
 * Places the popup at adPosition using the inset rules of positionByAdPosition. With no rootView
 * passed, no inset is ever moved to excludedLeft or excludedRight.
 */
fun PopupWindow.reposition(
    parentWidth: Int,
    parentHeight: Int,
    iconPosition: AdPosition,
    xOffset: Int,
    yOffset: Int,
    insets: WindowInsetsCompat? = null,
    allowUnsafeZone: Boolean = false
) {
    // A content view that is not attached makes this a no-op.
    if (!contentView.isAttachedToWindow) return
    // Before showing, the content is measured unconstrained, and that size becomes the popup's
    // width and height.
    if (!isShowing) {
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        width = contentView.measuredWidth
        height = contentView.measuredHeight
    }
    // A non-positive width, such as WRAP_CONTENT or MATCH_PARENT, falls back to the measured size.
    val w = if (width > 0) width else contentView.measuredWidth
    val h = if (height > 0) height else contentView.measuredHeight
    // Only insets and allowUnsafeZone are forwarded, so the remaining positioning arguments keep
    // their defaults.
    val (x, y) = positionByAdPosition(
        parentWidth, parentHeight, w, h, iconPosition, xOffset, yOffset,
        insets = insets, allowUnsafeZone = allowUnsafeZone
    )
    update(x, y, w, h)
}

/**
 * Moves to x and y as given, with no insets and no clamping. Sizes are resolved as in reposition.
 */
fun PopupWindow.moveTo(x: Int, y: Int) {
    // Uses the same attach check and size resolution as reposition, but the coordinates go
    // straight to update. Values from clampIconPosition or a raw drag position are therefore
    // applied as they are.
    if (!contentView.isAttachedToWindow) return
    if (!isShowing) {
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        width = contentView.measuredWidth
        height = contentView.measuredHeight
    }
    val w = if (width > 0) width else contentView.measuredWidth
    val h = if (height > 0) height else contentView.measuredHeight
    update(x, y, w, h)
}

/**
 * API 28+ only: lets the popup window lay out into the short-edge display cutout
 * (LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES). No-op below 28 or when already set;
 * a failing layout update is logged.
 */
fun PopupWindow.applyCutoutModeShortEdges() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
    // A popup with no content view, or whose content has no root view, is left unchanged.
    val root = this.contentView ?: return
    val view = root.rootView ?: return
    // Only a root view carrying WindowManager.LayoutParams, the popup window itself, is changed.
    // Otherwise the call returns silently.
    val lp = view.layoutParams as? WindowManager.LayoutParams ?: return
    if (lp.layoutInDisplayCutoutMode ==
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    ) {
        return
    }
    // The mode is set on lp before the update, so after a failed update the check above still
    // returns early on the next call.
    lp.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    try {
        // The cast sits inside the try, so a failing cast, or a view not attached to this window
        // manager, is logged rather than thrown.
        val wm = root.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.updateViewLayout(view, lp)
    } catch (t: Exception) {
        Logger.instance.w(t, "Unable to apply cutout mode to popup window")
    }
}

/** Distance from the left edge: the offset, but at least the inset. */
fun leftMargin(inset: Int, offset: Int): Int = max(offset, inset)

/** Distance from the top edge: the offset, but at least the inset. */
fun topMargin(inset: Int, offset: Int): Int = max(offset, inset)

/** Distance from the right edge: the offset, but at least the inset. */
fun rightMargin(inset: Int, offset: Int): Int = max(offset, inset)

/** Distance from the bottom edge: the offset, but at least the inset. */
fun bottomMargin(inset: Int, offset: Int): Int = max(offset, inset)
