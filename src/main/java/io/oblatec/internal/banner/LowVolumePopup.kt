/*
 * Shows a yellow hint window over the root view when a rewarded ad's device volume is low, and
 * marks the ad's audibility as enforced. buildView first shows the popup at the window's origin,
 * then, after a post, moves it to the rewarded popup slot with that slot's offsets. dismiss closes
 * the window and clears popUp. popUp holds the window from the latest buildView call that showed
 * one.
 */
package io.oblatec.internal.banner

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.ViewCompat
import io.oblatec.internal.device.reposition
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.internal.ad.AudioAd

/**
 * Asks the user of a rewarded ad to turn the volume up when it is below [LOW_VOLUME_PERCENT]; while
 * it shows, the ad's audibility is enforced.
 */
internal class LowVolumePopup(private val rootView: View) {
    var popUp: PopupWindow? = null
        private set

    fun buildView(adView: AdViewBase<*>, audioAd: AudioAd) {
        // Nothing is shown at 30 percent or more, so 29.5 shows and 30.0 does not. Nothing is
        // shown either when the root view has no window token, which showAtLocation needs.
        if (audioAd.getDeviceVolumePercent() >= LOW_VOLUME_PERCENT || rootView.windowToken == null) return
        val text = TextView(rootView.context).apply {
            text = "Turn the volume up to earn your reward"
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(0xFF, 0xEB, 0x3B))
            gravity = Gravity.CENTER
            setPadding(16, 8, 16, 8)
        }
        val popup = PopupWindow(text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0)
        popUp = popup
        audioAd.isAudibilityCurrentlyEnforced = true
        // The slot falls back from the rewarded popup position to the icon's own position. For any
        // view other than an icon, it falls back to the top-center banner slot.
        val position = adView.rewardedData.rewardedPopupPosition
            ?: if (adView is IconAdView) adView.data.position else AdPosition.BannerPosition.TopCenter
        val (xOffset, yOffset) = adView.rewardedData.popupOffsetsAt(position)
        // Posted: the popup's view is attached, and can be moved, only after the next layout pass.
        text.post {
            popup.reposition(
                parentWidth = rootView.width,
                parentHeight = rootView.height,
                iconPosition = position,
                xOffset = xOffset,
                yOffset = yOffset,
                insets = ViewCompat.getRootWindowInsets(rootView),
            )
        }
    }

    fun dismiss() {
        popUp?.dismiss()
        popUp = null
    }

    companion object {
        const val LOW_VOLUME_PERCENT = 30f
    }
}
