/*
 * Makes the shared audio ad view a banner whose pixel size comes from BannerData, and drops the
 * progress bar when the data turns it off.
 */
package io.oblatec.internal.banner

import android.annotation.SuppressLint
import android.content.Context
import io.oblatec.sdk.internal.data.placement.BannerData
import io.oblatec.sdk.internal.data.placement.RewardedAdData

/** An audio ad shown as a 320x50 dp banner (narrower on a narrower screen). */
@SuppressLint("ViewConstructor")
class BannerAdView internal constructor(
    context: Context,
    bannerData: BannerData,
    rewardedData: RewardedAdData,
) : AdViewBase<BannerData>(
    context, bannerData, rewardedData, bannerData.actionButtonType, bannerData.progressBarColor
) {
    init {
        if (!bannerData.showProgressBar) progressBar.visibility = GONE
    }

    override fun sizePx(): Pair<Int, Int> {
        val screenWidth = resources.displayMetrics.widthPixels
        // A configured size of zero or less falls back to 320 or 50 dp, and only the width is
        // capped by the screen. For example, 400 dp at density 3 is 1200 px, which is cut to 1080
        // on a 1080 px wide screen.
        val width = if (data.defaultBannerWidth > 0) dp(data.defaultBannerWidth) else dp(320)
        val height = if (data.defaultBannerHeight > 0) dp(data.defaultBannerHeight) else dp(50)
        return width.coerceAtMost(screenWidth) to height
    }
}
