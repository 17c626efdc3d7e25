/*
 * Checks where audio ad popups are placed and how they look once shown. This covers icon size,
 * position, drag and action-button gravity, banner and rewarded popup positions, and colours set
 * on a showing ad. Each test starts a new local server with 60-second audio placements 41 to 46,
 * initializes the SDK and records callbacks. show() waits until the ad is available, shows it and
 * returns the latest popup window. Positions come from the popup root's window layout parameters
 * and are compared with the sizes of the activity's decor view.
 */
package io.oblatec.sdk

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.oblatec.APP_KEY
import io.oblatec.RecordingAdListener
import io.oblatec.internal.banner.AdViewBase
import io.oblatec.internal.banner.IconAdView
import io.oblatec.internal.status.SdkStatus
import io.oblatec.playableMedia
import io.oblatec.startAdServer
import io.oblatec.visibleActivity
import io.oblatec.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioPlacementTest {
    private lateinit var activity: Activity
    private val listener = RecordingAdListener()

    @Before
    fun start() {
        // Sixty-second ads keep playing for the whole test, so every popup stays open while its
        // position is changed and read.
        startAdServer().apply { (41..46).forEach { addAudioPlacement(it, durationSeconds = 60) } }
        (41..46).forEach { playableMedia(it, 60) }
        activity = visibleActivity()
        OblatecSDK.initialize(activity, APP_KEY)
        waitUntil { SdkStatus.instance.isInitialized() }
        OblatecAdManager.setAudioListener(listener)
    }

    /**
     * Returns whichever popup was opened last, so it must be called right after the show of the
     * placement it is meant for.
     */
    private fun show(placement: String): PopupWindow {
        waitUntil { listener.heard.contains("available $placement") }
        OblatecAdManager.showAd(placement)
        waitUntil { listener.heard.contains("show $placement") }
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    }

    /**
     * The popup's window offset, taken as x and y from the window layout parameters of the
     * content's root view.
     */
    private fun PopupWindow.position(): Pair<Int, Int> =
        (contentView.rootView.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

    /**
     * Down time and event time are equal and the meta state is 0; x and y are given in the view's
     * own coordinates.
     */
    private fun touch(view: android.view.View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun iconSizePositionActionButtonRectAndDragActOnTheShowingIcon() {
        val root = activity.window.decorView
        OblatecAdManager.createAudioIconAd(activity, "41")
        // Size and position are set before the show and take effect when it opens, giving width
        // 100 and offsets 10 and 20 from the top left.
        OblatecAdManager.setIconSize("41", 100)
        OblatecAdManager.setIconPosition("41", AdPosition.IconPosition.TopLeft, 10, 20, true)
        val icon = show("41")
        assertEquals(100, icon.width)
        assertEquals(10 to 20, icon.position())
        val view = icon.contentView as IconAdView
        // Draggable as set before the show: dragged far to the bottom left, it drops to that corner.
        touch(view, MotionEvent.ACTION_DOWN, 50f, 50f)
        // From the down point at (50, 50) the finger moves by (-450, +550), past the left and
        // bottom edges. The icon is then expected at x 0 and at y equal to the root height minus
        // its height of 100.
        touch(view, MotionEvent.ACTION_MOVE, -400f, 600f)
        touch(view, MotionEvent.ACTION_UP, -400f, 600f)
        assertEquals(0 to root.height - 100, icon.position())

        // Changing the position of a showing icon moves it at once. BottomRight with no offsets
        // puts it at root width − 100 and root height − 100.
        OblatecAdManager.setIconPosition("41", AdPosition.IconPosition.BottomRight, 0, 0, true)
        assertEquals(root.width - 100 to root.height - 100, icon.position())

        OblatecAdManager.setIconActionButtonPosition("41", AdUnit.ActionButtonPosition.BottomLeft)
        // BottomLeft is expected to become bottom-and-start gravity on the action button inside
        // the icon view.
        assertEquals(Gravity.BOTTOM or Gravity.START, (view.actionButton.layoutParams as FrameLayout.LayoutParams).gravity)

        // Dragged past the top-left corner: kept inside and dropped to that corner.
        touch(view, MotionEvent.ACTION_DOWN, 50f, 50f)
        // A move of (-450, -650) from the down point overshoots the top-left corner.
        touch(view, MotionEvent.ACTION_MOVE, -400f, -600f)
        touch(view, MotionEvent.ACTION_UP, -400f, -600f)
        assertEquals(0 to 0, icon.position())
        // Applying window insets, here ones already consumed, must not move the icon off the
        // corner it was dropped in.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.CONSUMED)
        assertEquals(0 to 0, icon.position())

        // The rect's lower left quarter of the screen: the largest icon that fits, at its bottom left.
        OblatecAdManager.setIconRect("41", 0f, 0f, 0.5f, 0.5f, AdPosition.IconPosition.BottomLeft.ordinal)
        // The height is 120, not 100, because the rect now sets the size and overrides the earlier
        // setIconSize.
        assertEquals(120, icon.height)
        assertEquals(0 to root.height - 120, icon.position())
    }

    @Test
    fun bannerAndRewardedPopupsGoWhereAsked() {
        val root = activity.window.decorView
        OblatecAdManager.createAudioBannerAd(activity, "42")
        val banner = show("42")
        // The default banner place is centred horizontally at (root width − banner width) / 2,
        // with its bottom edge on the root's bottom edge.
        assertEquals((root.width - banner.width) / 2 to root.height - banner.height, banner.position())
        // Moving the showing banner to TopCenter keeps the centred x and sets y to 0.
        OblatecAdManager.setBannerPosition("42", AdPosition.BannerPosition.TopCenter)
        assertEquals((root.width - banner.width) / 2 to 0, banner.position())

        // The music stream is muted before the rewarded show. Only the popup's y is then checked:
        // for BottomCenter its bottom edge sits on the root's bottom edge.
        activity.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        OblatecAdManager.createRewardedAudioBannerAd(activity, "43")
        OblatecAdManager.setRewardedPopupBannerPosition("43", AdPosition.BannerPosition.BottomCenter)
        val bannerPopup = show("43")
        assertEquals(root.height - bannerPopup.height, bannerPopup.position().second)

        OblatecAdManager.createRewardedAudioIconAd(activity, "44")
        // The rewarded icon ad is switched to an icon popup, which takes icon positions with x and
        // y offsets.
        OblatecAdManager.setRewardedPopupType("44", AdUnit.PopUpType.IconPopUp)
        OblatecAdManager.setRewardedPopupIconPosition("44", AdPosition.IconPosition.BottomLeft, 6, 9)
        val iconPopup = show("44")
        // BottomLeft with offsets 6 and 9 gives x = 6 and y = root height − popup height − 9.
        assertEquals(6 to root.height - iconPopup.height - 9, iconPopup.position())
        OblatecAdManager.setRewardedPopupIconPosition("44", AdPosition.IconPosition.CenterLeft, 5, 0)
        // CenterLeft uses the x offset of 5 and centres y at (root height − popup height) / 2.
        assertEquals(5 to (root.height - iconPopup.height) / 2, iconPopup.position())
        // The popup follows the icon with its offsets.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.CONSUMED)
        assertEquals(5 to (root.height - iconPopup.height) / 2, iconPopup.position())

        // The type set first, the position after: the popup takes the position of its type.
        OblatecAdManager.createRewardedAudioIconAd(activity, "46")
        // Placement 46 is an icon ad given the banner popup type, so the banner position set after
        // the type applies.
        OblatecAdManager.setRewardedPopupType("46", AdUnit.PopUpType.BannerPopUp)
        OblatecAdManager.setRewardedPopupBannerPosition("46", AdPosition.BannerPosition.TopCenter)
        val typedPopup = show("46")
        assertEquals((root.width - typedPopup.width) / 2 to 0, typedPopup.position())
    }

    @Test
    fun coloursPaintTheShowingAdAndMalformedOnesAreIgnored() {
        OblatecAdManager.createAudioBannerAd(activity, "45")
        val view = show("45").contentView as AdViewBase<*>
        // The colours are set while the ad shows. For each setter the last well-formed value is
        // expected to stay, and a malformed value changes nothing.
        OblatecAdManager.setAudioOnlyBackgroundColor("45", "#FF112233")
        OblatecAdManager.setAudioOnlyAnimationColor("45", "#FF445566")
        OblatecAdManager.setProgressBarColor("45", "not a colour")
        OblatecAdManager.setProgressBarColor("45", "#FF778899")
        // Five hex digits is not a valid colour, so the background set earlier stays.
        OblatecAdManager.setAudioOnlyBackgroundColor("45", "#12345")
        OblatecAdManager.setProgressBarColor("45", "")
        // toInt() turns the Long literal into the signed ARGB Int that ColorDrawable reports.
        assertEquals(0xFF112233.toInt(), (view.background as ColorDrawable).color)
        assertEquals(0xFF445566.toInt(), (view.animationView.background as ColorDrawable).color)
        // The progress bar colour is read from its tint list. The valid value, set between the two
        // malformed ones, is expected there.
        assertEquals(0xFF778899.toInt(), view.progressBar.progressTintList!!.defaultColor)
    }
}
