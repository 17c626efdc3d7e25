/*
 * Lays out the view shared by every audio ad as a FrameLayout whose children are created once and
 * kept as fields, so subclasses and VisualizationManager restyle them rather than rebuild them.
 * Sizes are given in dp and turned into pixels with the screen density, and subclasses override
 * sizePx for their own shape. Callers drive the view from outside: setProgress moves the bar,
 * setColors restyles the three coloured parts, and showActionButton reveals the button.
 */
package io.oblatec.internal.banner

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.placement.RewardedAdData

/**
 * An audio ad's view, built in code: a solid background with the audio-only animation bar, a
 * progress bar along the bottom, and an action button (Close or Skip) that appears after its delay.
 */
@SuppressLint("ViewConstructor")
open class AdViewBase<D> internal constructor(
    context: Context,
    internal val data: D,
    internal val rewardedData: RewardedAdData,
    actionButtonType: AdUnit.ActionButtonType,
    progressBarColor: Int,
) : FrameLayout(context) {
    protected val density = context.resources.displayMetrics.density
    internal val animationView = View(context)
    /**
     * The bar counts in thousandths, so setProgress can map a 0 to 1 fraction onto it in fine
     * steps.
     */
    internal val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
    internal val actionButton = TextView(context).apply {
        text = if (actionButtonType == AdUnit.ActionButtonType.Skip) "Skip" else "Close"
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.BLACK)
        gravity = Gravity.CENTER
        setPadding(dp(6), dp(2), dp(6), dp(2))
        // Starts hidden, and showActionButton never reveals it when the type is None.
        visibility = View.GONE
    }
    internal val hasActionButton = actionButtonType != AdUnit.ActionButtonType.None

    init {
        setBackgroundColor(Color.DKGRAY)
        animationView.setBackgroundColor(Color.rgb(0x4C, 0xAF, 0x50))
        addView(animationView, LayoutParams(LayoutParams.MATCH_PARENT, dp(6), Gravity.CENTER))
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(4), Gravity.BOTTOM))
        addView(actionButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        progressBar.progressTintList = ColorStateList.valueOf(progressBarColor)
    }

    /**
     * The result is truncated toward zero: 6 dp at density 2.625 is 15.75, which gives 15 px.
     */
    protected fun dp(value: Int) = (value * density).toInt()

    /** Width and height of the view in pixels. */
    internal open fun sizePx(): Pair<Int, Int> = dp(320) to dp(50)

    internal fun setColors(background: Int, animation: Int, progress: Int) {
        setBackgroundColor(background)
        animationView.setBackgroundColor(animation)
        progressBar.progressTintList = ColorStateList.valueOf(progress)
    }

    internal fun setProgress(fraction: Float) {
        // The fraction is clamped first, so 1.2 gives 1000 and -0.1 gives 0. A fraction of 0.4567
        // gives 456.
        progressBar.progress = (fraction.coerceIn(0f, 1f) * progressBar.max).toInt()
    }

    internal fun showActionButton() {
        if (hasActionButton) actionButton.visibility = View.VISIBLE
    }
}
