/*
 * Runs one audio ad from show to close. show prepares the player and puts the view in a popup
 * window, then runs place and onPageLoaded after layout. play starts the audio, and pause,
 * pauseWhenReady and resume move the ad between playing and paused, with resume checking
 * AdPlaybackStateManager first. Each onProgress call updates the progress bar and sends quartile
 * events. close tears everything down once and unregisters the unit. The positioning methods move
 * the popup in pixels, converting dp offsets with the screen density, and DragListener lets the
 * user move an icon.
 */
package io.oblatec.sdk.internal.ad

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.oblatec.internal.adevents.AdEvent
import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.adevents.VastEvent
import io.oblatec.internal.audiobanner.AdViewModel
import io.oblatec.internal.audiobanner.AudioBannerEventTracker
import io.oblatec.internal.banner.AdViewBase
import io.oblatec.internal.banner.IconAdView
import io.oblatec.internal.banner.LowVolumePopup
import io.oblatec.internal.banner.RootViewChecker
import io.oblatec.internal.device.clampIconPosition
import io.oblatec.internal.device.computeSafeInsets
import io.oblatec.internal.device.iconDropPosition
import io.oblatec.internal.device.moveTo
import io.oblatec.internal.device.reposition
import io.oblatec.internal.parameters.OblatecSDKParameters
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.InternalAdListener
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.placement.IconData
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * One showing of an audio ad: its view in a popup window over the activity's [rootView], its
 * player, and the events it tracks. Subclasses give the ad type and where the view goes.
 */
internal abstract class AdUnitBase<V : AdViewBase<*>>(
    private val viewModel: AdViewModel,
    private val player: AudioAd,
    val adView: V,
    private val adListener: InternalAdListener?,
    val rootView: View,
    val placementId: String,
    val transactionId: String,
    eventTrackingManager: EventTrackingManager,
    oblatecSDKParameters: OblatecSDKParameters,
    private val onPageLoaded: () -> Unit,
) {
    /**
     * Its popUp is moved along with the icon in updateIconPosition and dismissed in close.
     */
    val lowVolumePopup = LowVolumePopup(rootView)
    /**
     * Started in show, then stopped and set to null in close.
     */
    var rootViewChecker: RootViewChecker? = RootViewChecker(rootView)
        private set
    /**
     * The dp-to-pixel factor: at density 3.0, 48 dp is 144 px.
     */
    private val density = rootView.resources.displayMetrics.density
    /**
     * Stays 0 for views that are not icons; resizeIcon updates it.
     */
    private var iconSizeDp = (adView.data as? IconData)?.sizeIcon ?: 0
    /**
     * The window is sized once from the view; only resizeIcon changes it later.
     */
    private val window = adView.sizePx().let { (width, height) -> PopupWindow(adView, width, height) }
    /**
     * The values are passed as lambdas, so every tracked event reads the current icon size and
     * button position, including changes from resizeIcon.
     */
    private val eventTracker = AudioBannerEventTracker(
        eventTrackingManager,
        oblatecSDKParameters.trackingEventApi,
        player,
        viewModel,
        adView,
        iconSize = { iconSizeDp },
        actionButtonPosition = { (adView as? IconAdView)?.actionButtonPosition?.name.orEmpty() },
        rewardType = { getRewardType() },
        isRewarded = { getAdUnitType().isRewardedAd },
        isRewardEnabled = { getAdUnitType().isRewardedAd },
    )
    private val audioManager = rootView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set once by play and never cleared; after close, isStartedPlaying still turns false through
     * closed.
     */
    private var startedPlaying = false
    private var closed = false
    /**
     * A pause asked for before play. play applies it, and a resume before play clears it.
     */
    private var pendingPauseReason: AdUnit.StateChangeReason? = null
    /**
     * add returns false for an event already sent, so each quartile is tracked at most once.
     */
    private val quartilesSent = mutableSetOf<VastEvent>()

    /**
     * A null value means the ad is not paused. AdPlaybackStateManager reads this to decide whether
     * a plain ad gets resumed.
     */
    var pausedReason: AdUnit.StateChangeReason? = null
        private set
    /**
     * While false, and for any view that is not an icon, DragListener ignores touches and normal
     * click handling applies.
     */
    var iconDraggable = false
    var hasUserDraggedIcon = false
        private set
    /**
     * While true, updateIconPosition leaves the low-volume popup where it is.
     */
    private var hasUserDraggedPopup = false

    abstract fun getAdUnitType(): InternalPlacementType

    open fun getRewardType(): AdUnit.RewardType = adView.rewardedData.type

    /** Puts the view where it belongs the first time it shows. */
    protected abstract fun place()

    fun track(event: AdEvent) = eventTracker.track(event)

    fun track(event: VastEvent) = eventTracker.track(event)

    /** Prepares the audio and shows the view over the activity, placed; [onPageLoaded] follows. */
    @SuppressLint("ClickableViewAccessibility")
    fun show() {
        // The player calls complete when the audio ends; errors go to the listener as onFailed.
        player.prepare(onCompletion = ::complete, onError = { adListener?.onFailed(it) })
        // The failure closed the ad already: its window is not to show.
        if (closed) return
        window.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0)
        rootViewChecker?.start()
        // When dragging is enabled, the touch listener consumes every touch, so this click fires
        // only through performClick after a touch that did not move.
        adView.setOnClickListener { adListener?.onClick() }
        adView.actionButton.setOnClickListener { adListener?.onClosedByUser() }
        adView.setOnTouchListener(DragListener())
        // Posted: the popup's view is attached, and can be moved, only after the next layout pass.
        adView.post {
            place()
            onPageLoaded()
        }
    }

    /** Starts playback; a pause asked for before it (see [pauseWhenReady]) holds it. */
    open fun play() {
        startedPlaying = true
        viewModel.markStarted()
        track(VastEvent.Impression)
        track(AdEvent.EVENT_SHOW_AD)
        adListener?.onStarted()
        // A pending pause still counts as a start: the impression, the show event and onStarted
        // are sent, but no audio focus is taken and the player is not started. A later resume
        // starts the audio.
        val pending = pendingPauseReason
        if (pending != null) {
            pendingPauseReason = null
            pausedReason = pending
            adListener?.onPaused(pending)
            return
        }
        setIsAudioFocused(true)
        player.start()
        track(VastEvent.Start)
    }

    fun isStartedPlaying(): Boolean = startedPlaying && !closed

    fun isPlaying(): Boolean = isStartedPlaying() && pausedReason == null

    fun pause(reason: AdUnit.StateChangeReason) {
        // Does nothing before play, after close, or when already paused, so the first pause reason
        // is the one kept.
        if (!isPlaying()) return
        // The audio focus is kept while paused.
        player.pause()
        pausedReason = reason
        adListener?.onPaused(reason)
    }

    /** Pauses now when playing, or as soon as playback starts. */
    fun pauseWhenReady(reason: AdUnit.StateChangeReason) {
        // Before play, a later call overwrites an earlier pending reason.
        if (startedPlaying) pause(reason) else pendingPauseReason = reason
    }

    fun resume(reason: AdUnit.StateChangeReason) {
        // A resume before play cancels the pending pause, so play will start the audio normally;
        // the check below then returns.
        if (!startedPlaying) pendingPauseReason = null
        // A plain ad stays paused while a rewarded ad is playing. When the rewarded ad
        // unregisters, the plain ad is resumed if it was paused with OtherOblatecPlacementStart.
        if (!isStartedPlaying() || pausedReason == null || !AdPlaybackStateManager.isResumeAllowedFor(getAdUnitType())) return
        pausedReason = null
        setIsAudioFocused(true)
        player.start()
        adListener?.onResumed(reason)
    }

    /** Takes the audio focus for an audible ad, or gives it back. */
    fun setIsAudioFocused(focused: Boolean) {
        // The null check keeps a second request from replacing the held one. A zero-volume ad
        // never asks for focus. MAY_DUCK lets other audio keep playing at a lower volume.
        if (focused && focusRequest == null && !player.isZeroVolumeAd()) {
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).build()
                .also { audioManager.requestAudioFocus(it) }
        } else if (!focused) {
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            focusRequest = null
        }
    }

    /** One progress tick: the progress bar, the quartile events, the action button after its delay. */
    fun onProgress() {
        val duration = player.durationMillis
        // Guards against dividing by a zero or unknown duration, and ignores ticks before play or
        // after close.
        if (duration <= 0 || !isStartedPlaying()) return
        val position = player.currentPositionMillis
        adView.setProgress(position.toFloat() / duration)
        // Several thresholds passed in one tick are all sent, in order. With a 20000 ms ad at
        // 10400 ms, progress is 0.52 and FirstQuartile (5000) and Midpoint (10000) fire once each.
        listOf(VastEvent.FirstQuartile to 0.25, VastEvent.Midpoint to 0.5, VastEvent.ThirdQuartile to 0.75).forEach { (event, share) ->
            if (position >= duration * share && quartilesSent.add(event)) track(event)
        }
        // Once the delay has passed, showActionButton is called on every later tick.
        if (position >= actionButtonDelayMillis()) adView.showActionButton()
    }

    /**
     * Compared with the player's position in milliseconds, so it is a delay measured from the
     * start of the audio.
     */
    protected abstract fun actionButtonDelayMillis(): Float

    /**
     * The ad stays on screen here; taking it away is left to close.
     */
    fun complete() {
        track(VastEvent.Complete)
        adListener?.onCompleted()
    }

    /** Stops playback and takes every view away. */
    fun close() {
        // close is safe to call more than once: only the first call tears down. The unit
        // unregisters last, after giving up its audio focus, so a plain ad resumed by unregister
        // can take the focus.
        if (closed) return
        closed = true
        player.release()
        setIsAudioFocused(false)
        lowVolumePopup.dismiss()
        rootViewChecker?.stop()
        rootViewChecker = null
        window.dismiss()
        AdPlaybackStateManager.unregister(this)
    }

    /** Runs a positioning the developer asked for on the main thread. */
    fun applyDeveloperPositioning(block: () -> Unit) {
        // On the main thread the block runs at once; otherwise it is posted to the root view and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else rootView.post(block)
    }

    fun clearUserDraggedIcon() {
        hasUserDraggedIcon = false
    }

    fun clearUserDraggedPopup() {
        hasUserDraggedPopup = false
    }

    /** Current top-left of the view in window pixels. */
    fun currentLocation(): Pair<Int, Int> {
        // adView.rootView is the popup's top view, whose window layout params carry its x and y
        // once shown. Before that, or with other params, the result is 0 to 0.
        val params = adView.rootView.layoutParams as? WindowManager.LayoutParams ?: return 0 to 0
        return params.x to params.y
    }

    /** Gives a showing icon a new size in dp. */
    fun resizeIcon(sizeDp: Int) {
        if (adView !is IconAdView) return
        iconSizeDp = sizeDp
        val (x, y) = currentLocation()
        // Keeps the top-left corner fixed: 48 dp at density 3.0 gives a 144 px square.
        window.update(x, y, (sizeDp * density).roundToInt(), (sizeDp * density).roundToInt())
    }

    /** Moves a banner to [position]. */
    fun updateBannerPosition(position: AdPosition.BannerPosition) {
        // Uses the whole root view as the area, with no extra offsets.
        window.reposition(rootView.width, rootView.height, position, 0, 0, ViewCompat.getRootWindowInsets(rootView))
    }

    /**
     * Moves the icon to [iconPosition] with dp offsets, or straight to [initialIconPosition] when
     * given, and the rewarded popup to [popupPosition].
     */
    fun updateIconPosition(
        iconPosition: AdPosition.IconPosition,
        popupPosition: AdPosition,
        xOffset: Int,
        yOffset: Int,
        gameAreaWidth: Int,
        gameAreaHeight: Int,
        windowInsets: WindowInsetsCompat?,
        initialIconPosition: Pair<Int, Int>? = null,
    ) {
        // initialIconPosition is in pixels and is applied as is, without offsets or insets.
        if (initialIconPosition != null) {
            window.moveTo(initialIconPosition.first, initialIconPosition.second)
        } else {
            window.reposition(
                gameAreaWidth, gameAreaHeight, iconPosition, (xOffset * density).roundToInt(), (yOffset * density).roundToInt(), windowInsets
            )
        }
        if (!hasUserDraggedPopup) {
            // Each popup position has its own offsets from the rewarded data; a missing popUp is
            // skipped.
            val (popupX, popupY) = adView.rewardedData.popupOffsetsAt(popupPosition)
            lowVolumePopup.popUp?.reposition(gameAreaWidth, gameAreaHeight, popupPosition, popupX, popupY, windowInsets)
        }
    }

    /** Keeps an icon the user dragged inside the safe area after the insets change. */
    fun reclampDraggedIconPosition() {
        // Leaves the icon in place when the safe area cannot be computed.
        val safe = computeSafeInsets(rootView.width, rootView.height, ViewCompat.getRootWindowInsets(rootView), false, rootView) ?: return
        val (x, y) = currentLocation()
        val (clampedX, clampedY) = clampIconPosition(x, y, window.width, window.height, rootView.width, rootView.height, safe)
        window.moveTo(clampedX, clampedY)
    }

    /**
     * Lets the user drag a draggable icon; on release it is kept inside the safe area and dropped to
     * its nearest corner. A touch that does not move is a click.
     */
    private inner class DragListener : View.OnTouchListener {
        /**
         * The distance in pixels a finger must move before a touch counts as a drag.
         */
        private val touchSlop = ViewConfiguration.get(rootView.context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (!iconDraggable || adView !is IconAdView) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    // The drag follows the finger's raw offset from where it went down, added to
                    // the window's starting location.
                    currentLocation().let { (x, y) -> startX = x; startY = y }
                    dragging = false
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once dragging has started it continues, even if the finger comes back inside
                    // the slop. With a 24 px slop, a 10 px move does nothing, while a 30 px move
                    // starts the drag and moves the window 30 px.
                    if (dragging || abs(dx) > touchSlop || abs(dy) > touchSlop) {
                        dragging = true
                        window.moveTo(startX + dx.roundToInt(), startY + dy.roundToInt())
                    }
                }

                MotionEvent.ACTION_UP -> if (dragging) dropIcon() else view.performClick()
            }
            // Every touch is consumed, so a click happens only through performClick on a release
            // without a drag.
            return true
        }

        private fun dropIcon() {
            val insets = ViewCompat.getRootWindowInsets(rootView)
            val width = rootView.width
            val height = rootView.height
            // The drop is skipped when the safe area cannot be computed, leaving the icon where
            // the finger let go.
            val safe = computeSafeInsets(width, height, insets, false, rootView) ?: return
            val (x, y) = currentLocation()
            val (clampedX, clampedY) = clampIconPosition(x, y, window.width, window.height, width, height, safe)
            val drop = iconDropPosition(clampedX, clampedY, window.width, window.height, width, height)
            // The flag is set before the move, so later code sees that the user placed the icon.
            hasUserDraggedIcon = true
            // The margins come in pixels and are turned back into dp, because updateIconPosition
            // multiplies by density again. At density 3.0, 61 px becomes 20 dp and then 60 px. The
            // popup follows the icon to the same corner unless the user dragged the popup.
            updateIconPosition(
                drop.adPosition, drop.adPosition, (drop.marginX / density).roundToInt(), (drop.marginY / density).roundToInt(),
                width, height, insets,
            )
        }
    }
}
