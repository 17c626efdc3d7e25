/*
 * Runs one audio ad placement from bid to close. Construction wires up headphone and activity
 * lifecycle listeners and starts a load, either at once or after SDK initialization. load fills
 * adInfo; showAd builds the view for the placement type, waits for its page to load, then plays
 * the ad and starts the progress ticks and root view checks. The ad's callbacks all lead into
 * finishAd, which tracks the close, tears down the views and loads the next ad. All work runs in
 * one scope on the SDK's dispatcher, and release cancels that scope.
 */
package io.oblatec.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.oblatec.internal.ad.UrlLauncher
import io.oblatec.internal.adevents.AdEvent
import io.oblatec.internal.adevents.InternalEventType
import io.oblatec.internal.adevents.InternalTrackingEvent
import io.oblatec.internal.adevents.TrackingEventParameters
import io.oblatec.internal.adevents.VastEvent
import io.oblatec.internal.audio.OblatecAudioManager
import io.oblatec.internal.audio.headphones.HeadphoneStatus
import io.oblatec.internal.audiobanner.AdViewModel
import io.oblatec.internal.audiobanner.AudioBannerAdView
import io.oblatec.internal.audiobanner.AudioIconAdView
import io.oblatec.internal.audiobanner.RewardedAudioBannerAdView
import io.oblatec.internal.banner.VisualizationManager
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.device.ErrorHandler
import io.oblatec.internal.device.WindowInsetsHelper
import io.oblatec.internal.device.getDeviceVolumePercent
import io.oblatec.internal.iconplacement.AdIconPositioner
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.network.RetryManager
import io.oblatec.internal.parameters.OblatecSDKParameters
import io.oblatec.internal.placement.PlacementConfigRegistry
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.status.SdkStatus
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.sdk.internal.ad.AdPlaybackStateManager
import io.oblatec.sdk.internal.ad.AdUnitBase
import io.oblatec.sdk.internal.ad.AudioAd
import io.oblatec.sdk.internal.data.AdInfo
import io.oblatec.sdk.internal.data.domain.ErrorType
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import io.oblatec.sdk.internal.data.domain.PlacementId
import io.oblatec.sdk.internal.data.placement.RewardedAdData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * An audio ad placement: loads an ad once the SDK is initialized, shows and plays it over the
 * activity, tracks its events, and loads the next one when it ends.
 */
class AdUnit internal constructor(
    activity: Activity,
    internal val adRequestType: InternalPlacementType,
    private val placementID: String,
) {
    /** Kind of bid request; its value is sent to the server. */
    enum class RequestType(val value: String) { STANDARD("standard") }

    /** Which popup a rewarded ad uses to ask for more volume. */
    enum class PopUpType { BannerPopUp, IconPopUp }

    /** The corner of an icon ad that holds its action button. */
    enum class ActionButtonPosition { TopLeft, TopRight, BottomLeft, BottomRight }

    /** What the action button of an ad does: nothing shown, close the ad, or skip it. */
    enum class ActionButtonType { None, Close, Skip }

    /** The currency of a reward; its value is sent to the server. */
    enum class RewardType(val value: String) {
        Coins("coins"), Gems("gems"), Lives("lives"), Points("points");

        companion object {
            /**
             * Matching is exact and case-sensitive, and any unmatched or null value gives Coins:
             * "gems" gives Gems, while "Gems" or null give Coins.
             */
            fun fromValue(value: String?): RewardType = entries.firstOrNull { it.value == value } ?: Coins
        }
    }

    /** Why playback paused or resumed. */
    enum class StateChangeReason {
        Developer, AdCovered, AdUncovered, OtherOblatecPlacementStart, OtherOblatecPlacementEnd, ActivityChanged
    }

    /**
     * Held weakly so the unit does not keep a finished activity alive; showAd refuses to show once
     * the activity is gone.
     */
    internal val activityRef = WeakReference(activity)
    internal val placementId = PlacementId(placementID)
    /**
     * Stores the position settings and builds the icon and banner views.
     */
    internal val positionManager = AdIconPositioner()
    /**
     * Holds the showing ad's view while an ad shows and supplies the progress bar color for new
     * views.
     */
    val visualizationManager = VisualizationManager()
    /**
     * Listens to headphones for the unit's whole lifetime and is shared with each AudioAd; release
     * stops its listening.
     */
    internal val oblatecAudioManager = OblatecAudioManager(activity)
    /**
     * The reward type and amount come from the placement config of the latest bid; the popup
     * position is set just before play.
     */
    internal var rewardedData = RewardedAdData()
    /** Size in dp of this unit's icons, the showing one included. */
    @set:JvmName("assignIconSize")
    internal var iconSize = DEFAULT_ICON_SIZE_DP
        set(value) {
            // This setter has its own JVM name because setIconSize(Int) below would otherwise
            // clash with it.
            field = value
            // Resizes an ad that is already showing, so a new size applies at once as well as to
            // later shows.
            adUnit?.resizeIcon(value)
        }
    internal var customTag: String? = null
        private set
    /**
     * The retry count and the last retry delay of the current load, both reset when each load
     * starts; the count is sent with every bid.
     */
    internal var retryDelay = 0L
        private set
    internal var retryAmount = 0
        private set
    internal var wasCovered = false
    /**
     * The latest scheduled progress tick; a posted tick runs only while it is still this one, so
     * setting it to null stops the chain.
     */
    internal var progressTick: (() -> Unit)? = null
    /**
     * The job of the latest removeAd call, which runs finishAd in the unit's scope.
     */
    internal var removeAdJob: Job? = null
        private set

    /**
     * Runs initDi with the application context before reading appComponent, since every use case
     * below comes from that component.
     */
    private val component = OblatecSDK.oblatecSDKCore.let {
        it.initDi(activity.applicationContext)
        it.appComponent
    }
    internal val generateClientMetadataUseCase get() = component.generateClientMetadataUseCase
    internal val generateBidRequestDataUseCase get() = component.bidRequestTask

    /**
     * The SupervisorJob keeps one failed child, such as a load, from cancelling the unit's other
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER)
    /**
     * Posts progress ticks on the main thread's looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared with eventListener, so both see the ad now showing; null when no ad shows.
     */
    private val adUnitRef = Ref.ObjectRef<AdUnitBase<*>?>()
    /**
     * Shared with eventListener; showAd replays whatever this list holds into the new ad and then
     * empties it.
     */
    private val pendingEvents = mutableListOf<AdEvent>()
    private val eventListener = AudioAdEventListener(adUnitRef, pendingEvents)
    /**
     * Location holders handed to every RequestDataLoader, so each bid request uses the same two
     * objects.
     */
    private val latitude = Ref.DoubleRef()
    private val longitude = Ref.DoubleRef()
    private var listener: AdListener? = null
    /**
     * The loaded ad; while it is non-null no further load starts, and only finishAd clears it.
     */
    private var adInfo: AdInfo? = null
    private var loadJob: Job? = null
    private var rootViewJob: Job? = null
    /**
     * Resumed when the ad's page has loaded, or by finishAd, to let the show coroutine continue;
     * null when nothing is waiting.
     */
    private var pageContinuation: Continuation<Unit>? = null
    private var rewardedPopUpType: PopUpType? = null
    /**
     * An empty set means the ad ignores activity changes.
     */
    private var whitelistedActivities: Set<Class<out Activity>> = emptySet()
    /**
     * Set by flagForDestruction; it blocks new loads but leaves a showing ad alone.
     */
    private var flaggedForDestruction = false
    private var released = false

    /** The ad now showing, if any. */
    internal val adUnit: AdUnitBase<*>? get() = adUnitRef.element

    private val initListener = object : SdkInitializationListener {
        // Starts the first load once the SDK reports that initialization succeeded.
        override fun onInitializationSucceed() = load()
        override fun onInitializationFailed(errorCode: Int, errorMessage: String) {}
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            val base = adUnit ?: return
            if (whitelistedActivities.isEmpty()) return
            // A whitelisted activity resumes only an ad paused for an activity change, so a
            // developer or coverage pause stays in place; any other activity pauses the ad.
            if (activity.javaClass in whitelistedActivities) {
                if (base.pausedReason == StateChangeReason.ActivityChanged) base.resume(StateChangeReason.ActivityChanged)
            } else {
                base.pause(StateChangeReason.ActivityChanged)
            }
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private val internalListener = object : InternalAdListener {
        override fun onStarted() {
            // Showing and the impression are reported together when playback starts.
            listener?.onShow(placementID)
            listener?.onImpression(placementID)
        }

        override fun onClick() {
            val base = adUnit ?: return
            base.track(VastEvent.Click)
            // An empty or missing click URL skips the launch but still reports the click.
            adInfo?.clickUrl?.takeIf { it.isNotEmpty() }?.let { UrlLauncher.Default().launch(base.rootView.context, it) }
            listener?.onClick(placementID)
        }

        override fun onPaused(reason: StateChangeReason) {
            listener?.onPause(placementID, reason)
        }

        override fun onResumed(reason: StateChangeReason) {
            listener?.onResume(placementID, reason)
        }

        // Playing to the end is the only path that grants a reward.
        override fun onCompleted() = finishAd(completed = true, closeCode = AdEvent.CODE_COMPLETED)

        override fun onClosedByUser() = finishAd(completed = false, closeCode = AdEvent.CODE_USER)

        override fun onFailed(message: String) {
            // The listener hears of the failure before the ad is torn down and the next one is
            // loaded.
            listener?.onShowFailed(placementID, message)
            finishAd(completed = false, closeCode = AdEvent.CODE_NONE)
        }
    }

    init {
        // Every headphone status change is sent to eventListener as a connected or disconnected
        // event.
        oblatecAudioManager.startListening { status ->
            eventListener(
                if (status == HeadphoneStatus.CONNECTED) AdEvent.EVENT_HEADPHONES_CONNECTED else AdEvent.EVENT_HEADPHONES_DISCONNECTED
            )
        }
        (component.context as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
        // Loads at once when the SDK is ready; otherwise the first load waits for the init
        // listener.
        if (SdkStatus.instance.isInitialized()) load() else OblatecSDK.addOnInitializationListener(initListener)
    }

    internal fun setAudioAdListener(adListener: AdListener?) {
        listener = adListener
    }

    /**
     * Asks the server for an ad, unless one is loaded, loading or showing. A failed connection or a
     * 5xx is tried again through [ErrorHandler.processError]; no fill and a 4xx are not.
     */
    private fun load() {
        // Returns when the unit is released or flagged, an ad is already loaded or showing, or a
        // load is running, so repeated calls start at most one load.
        if (released || flaggedForDestruction || adInfo != null || loadJob?.isActive == true) return
        loadJob = scope.launch {
            // A new RetryManager for each load gives each load its own retry budget.
            val retryManager = RetryManager(component.networkMonitor)
            retryAmount = 0
            retryDelay = 0L
            var response = requestBid()
            // Keeps retrying while processError returns null; no fill ends the loop at once, and
            // so does a null response, which means the request could not be built.
            while (response is Failure && response.error !is ErrorType.NoFill &&
                ErrorHandler.processError(response, retryManager, component.networkManager, "Bid for $placementID") == null
            ) {
                // The retry count and delay are stored before the request, so the next bid carries
                // the retry number.
                retryAmount++
                retryDelay = retryManager.lastDelayMillis
                response = requestBid()
            }
            if (response is Success) {
                // Setting adInfo here is what makes isAdAvailable true and blocks further loads.
                adInfo = AdInfo(response.value.vast)
                val config = component.placementConfigParser.parse(response.value.headers)
                // A config that fails to parse leaves the previous registry entry and reward data
                // in place.
                if (config is Success) {
                    PlacementConfigRegistry.addPlacementConfig(placementId, config.value)
                    rewardedData = rewardedData.copy(
                        type = RewardType.fromValue(config.value.rewardType), amount = config.value.rewardAmount
                    )
                }
                listener?.onAdAvailable(placementID)
            } else {
                // Reached on a final Failure or on a null response, in which case the logged error
                // name is null.
                Logger.instance.w("No ad for $placementID: ${(response as? Failure)?.error?.javaClass?.simpleName}")
                listener?.onAdNotAvailable(placementID)
            }
        }
    }

    private suspend fun requestBid(): Result<MakeBidRequestUseCase.BidResponse, ErrorType>? {
        // Builds the request data anew for every attempt, retries included.
        val data = RequestDataLoader(this, RequestType.STANDARD, latitude, longitude)()
        if (data is Success) return component.makeBidRequestUseCase(MakeBidRequestUseCase.Params(data.value, placementId, retryAmount))
        // The cast holds because a non-Success result here is a Failure; the bid is then skipped
        // and null is returned.
        Logger.instance.w("Bid request for $placementID not built: ${(data as Failure).error}")
        return null
    }

    internal fun showAd() {
        val info = adInfo
        val activity = activityRef.get()
        // The checks run in order, so with no ad loaded the reason is "Ad not ready" even if the
        // activity is gone.
        val failure = when {
            info == null -> "Ad not ready"
            adUnit != null -> "Ad already showing"
            activity == null || activity.isFinishing -> "Activity is gone"
            else -> null
        }
        // The extra null checks let the compiler treat info and activity as non-null below; they
        // always hold when failure is null.
        if (failure != null || info == null || activity == null) {
            Logger.instance.w("showAd failed for $placementID: $failure")
            listener?.onShowFailed(placementID, failure.orEmpty())
            return
        }
        if (adRequestType.isRewardedAd) PausePlainAdForRewardedShow()()
        val base = createAdUnitBase(activity, info)
        adUnitRef.element = base
        // Events held in pendingEvents before this show are tracked through the new ad, once.
        pendingEvents.forEach(base::track)
        pendingEvents.clear()
        visualizationManager.adView = base.adView
        AdPlaybackStateManager.register(base)
        scope.launch {
            // The coroutine waits here until the page load or finishAd resumes it; show runs
            // inside the block, so no resume can come before the continuation is stored.
            suspendCancellableCoroutine { continuation ->
                pageContinuation = continuation
                base.show()
            }
            // If the ad was finished or replaced during the wait, this coroutine stops without
            // playing it.
            if (adUnit !== base) return@launch
            // The popup that play() may show goes where the stored popup type says.
            rewardedPopUpType?.let(positionManager::getPopupPosition)?.let { rewardedData.rewardedPopupPosition = it }
            base.play()
            scheduleProgress()
            if (adRequestType.isIconAd) followInsets(base)
            // A child of this coroutine, kept in rootViewJob so finishAd can cancel it.
            rootViewJob = launch { RootViewCheckerRunner(base, this@AdUnit)() }
        }
    }

    /** A showing icon follows inset changes, and one the user dragged stays where it was dropped. */
    private fun followInsets(base: AdUnitBase<*>) =
        WindowInsetsHelper.doOnApplyWindowInsets(base.rootView, IconPositionInsetsListener(base, this, base.rootView))

    private fun createAdUnitBase(activity: Activity, info: AdInfo): AdUnitBase<*> {
        // Every ad view is built against the activity window's decor view.
        val rootView = activity.window.decorView
        val audioAd = AudioAd(activity, info, oblatecAudioManager)
        val viewModel = AdViewModel(info)
        val config = PlacementConfigRegistry.getPlacementConfig(placementId)
        // Matches the config's button type by name, ignoring case, so "skip" gives Skip; no config
        // or an unknown name gives Close.
        val actionButtonType = ActionButtonType.entries.firstOrNull { it.name.equals(config?.actionButtonType, true) }
            ?: ActionButtonType.Close
        val actionButtonDelay = config?.actionButtonDelayMillis ?: 0f
        val parameters = OblatecSDKParameters(component.configManager.getGlobalConfig().trackingEventApi)
        // Each show gets its own random transaction ID.
        val transactionId = UUID.randomUUID().toString()
        val tracking = component.eventTrackingManager
        // Passed to the view as its page-loaded callback; it resumes the coroutine waiting in
        // showAd.
        val onPageLoaded = { resumeAfterPageLoad() }
        // Icon ads take their place from the positioner's computed rect and their size from
        // iconSize; banners take neither.
        if (adRequestType.isIconAd) {
            positionManager.computeAndApplyIconRect(activity, this)
            val view = positionManager.createIconView(
                activity, iconSize, visualizationManager.progressBarColor, actionButtonType, actionButtonDelay, 0,
                positionManager.getEffectiveActionButtonPosition { ActionButtonPosition.TopRight }, rewardedData, null,
            )
            return AudioIconAdView(
                viewModel, audioAd, view, internalListener, rootView, placementID, transactionId, tracking, parameters,
                adRequestType.isRewardedAd, onPageLoaded,
            )
        }
        val view = positionManager.createBannerView(
            activity, visualizationManager.progressBarColor, actionButtonType, actionButtonDelay, 0, rewardedData
        )
        // Banners choose the rewarded or plain view class by placement type, while icons use one
        // class with a rewarded flag.
        return if (adRequestType.isRewardedAd) {
            RewardedAudioBannerAdView(viewModel, audioAd, view, internalListener, rootView, placementID, transactionId, tracking, parameters, onPageLoaded)
        } else {
            AudioBannerAdView(viewModel, audioAd, view, internalListener, rootView, placementID, transactionId, tracking, parameters, onPageLoaded)
        }
    }

    private fun resumeAfterPageLoad() {
        val continuation = pageContinuation ?: return
        // Cleared before resuming so the continuation is resumed only once; resuming it twice
        // would throw.
        pageContinuation = null
        scope.launch { PageLoadResumer(continuation)() }
    }

    private fun scheduleProgress() {
        // The block runs onProgress and schedules the next tick only while an ad shows, so the
        // ticks stop by themselves after a close.
        val tick = ProgressTimerTask(this) {
            adUnit?.let {
                it.onProgress()
                scheduleProgress()
            }
        }
        progressTick = tick
        // The posted tick runs only if it is still the latest, so clearing progressTick or
        // scheduling again cancels it; ticks come every 250 ms.
        handler.postDelayed({ if (progressTick === tick) tick() }, PROGRESS_INTERVAL_MILLIS)
    }

    /**
     * Ends the showing ad: a rewarded one grants its reward when it played to the end and rejects it
     * otherwise; the close is tracked, the views go, and the next ad is loaded.
     */
    private fun finishAd(completed: Boolean, closeCode: Int) {
        // Returns at once when nothing shows, so a second close of the same ad does nothing.
        val base = adUnit ?: return
        if (adRequestType.isRewardedAd) {
            // A rewarded ad reports its outcome before the close event, with the same close code.
            val type = if (completed) InternalEventType.INTERNAL_REWARD_GRANTED else InternalEventType.INTERNAL_REWARD_REJECTED
            base.track(AdEvent(type, closeCode))
            listener?.onReward(placementID, completed, rewardedData.type, rewardedData.amount)
        }
        base.track(AdEvent(InternalEventType.INTERNAL_ELIMINATE_AD, closeCode))
        // Stops the progress ticks and the root view checks before the views go.
        progressTick = null
        rootViewJob?.cancel()
        // Resumes a show still waiting for its page, so that coroutine ends instead of staying
        // suspended.
        pageContinuation?.let {
            pageContinuation = null
            it.resume(Unit)
        }
        base.close()
        adUnitRef.element = null
        visualizationManager.adView = null
        // Cleared before load, so load does not return early because of the finished ad.
        adInfo = null
        listener?.onClose(placementID)
        // Each finished ad starts loading the next, unless the unit is released or flagged.
        load()
    }

    internal fun removeAd() {
        if (adUnit == null) {
            Logger.instance.w("removeAd: no ad is showing for $placementID")
            return
        }
        // Runs in the unit's scope rather than inline, so a release before it runs cancels it.
        removeAdJob = scope.launch { finishAd(completed = false, closeCode = AdEvent.CODE_DEVELOPER) }
    }

    internal fun flagForDestruction() {
        // Blocks later loads only; a showing ad plays on, and its finish loads nothing.
        flaggedForDestruction = true
    }

    /** Stops everything the unit does; it is not used again. */
    internal fun release() {
        // Set first, so any load called during teardown returns at once.
        released = true
        progressTick = null
        // The showing ad is closed without tracking a close event or calling the listener.
        adUnit?.close()
        adUnitRef.element = null
        oblatecAudioManager.stopListening()
        (component.context as? Application)?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        // Cancels loads, the show wait and pending removeAd runs; the unit runs no coroutines
        // after this.
        scope.cancel()
    }

    internal fun isPlaying(): Boolean = adUnit?.isPlaying() == true

    internal fun isStartedPlaying(): Boolean = adUnit?.isStartedPlaying() == true

    /**
     * Available means loaded and not showing; cached stays true while the ad shows, until finishAd
     * clears adInfo.
     */
    internal fun isAdAvailable(): Boolean = adInfo != null && adUnit == null

    internal fun isAdCached(): Boolean = adInfo != null

    internal fun isZeroVolumeAd(): Boolean = adInfo?.isZeroVolume == true

    internal fun setCustomTag(tag: String) {
        customTag = tag
    }

    internal fun setWhitelistedActivities(activities: Set<Class<out Activity>>) {
        whitelistedActivities = activities
    }

    internal fun suspendAd() {
        // The Developer reason keeps a whitelisted activity's resume from undoing this pause.
        adUnit?.pauseWhenReady(StateChangeReason.Developer)
    }

    internal fun resumeAd() {
        adUnit?.resume(StateChangeReason.Developer)
    }

    internal fun trackRewardedOffer() = sendInternalTrackingEvent(AdEvent.EVENT_REWARDED_OFFER)

    internal fun trackAdShowBlocked() = sendInternalTrackingEvent(AdEvent.EVENT_AD_SHOW_BLOCKED)

    /** Tracks [event] through the showing ad, or with the loaded ad's payload when none shows. */
    internal fun sendInternalTrackingEvent(event: AdEvent) {
        // The tracking parameters use the config's event endpoint, the loaded ad's payload or
        // empty text, the device volume percentage, and the event's code as the close initiator.
        adUnit?.track(event) ?: component.eventTrackingManager.sendInternalTrackingEvent(
            InternalTrackingEvent(
                component.configManager.getGlobalConfig().trackingEventApi,
                TrackingEventParameters(
                    bladeTouchEvent = event.internalEventType.value,
                    customParams = adInfo?.trackingEventPayload.orEmpty(),
                    deviceVolume = getDeviceVolumePercent(component.audioManager),
                    closeInitiator = event.code,
                ),
            )
        )
    }

    /**
     * Coverage is handled only after playback has started.
     */
    internal fun shouldProcessCoverage(): Boolean = isStartedPlaying()

    internal fun processCoverageStatus(isCovered: Boolean) {
        val base = adUnit ?: return
        CoverageStatusHandler(isCovered, this, base)()
    }

    internal fun setIconPosition(position: AdPosition.IconPosition, xOffset: Int, yOffset: Int, draggable: Boolean) {
        positionManager.applyIconPosition(this, position, xOffset, yOffset, draggable)
        // For a showing icon ad the insets listener is set again, replacing the earlier one, so
        // the new position follows later inset changes.
        adUnit?.takeIf { adRequestType.isIconAd }?.let(::followInsets)
    }

    internal fun setIconRect(left: Float, bottom: Float, right: Float, top: Float, iconPositionOrdinal: Int, draggable: Boolean) =
        positionManager.applyIconRect(this, left, bottom, right, top, iconPositionOrdinal, draggable)

    internal fun setBannerPosition(position: AdPosition.BannerPosition) {
        positionManager.setBannerPosition(position)
        // The position is stored for later ads and a showing banner moves now; a showing icon ad
        // is left alone.
        adUnit?.takeIf { !adRequestType.isIconAd }?.updateBannerPosition(position)
    }

    internal fun setIconSize(size: Int) {
        // Goes through the iconSize setter, which also resizes an icon that is already showing.
        iconSize = size
    }

    internal fun setRewardedPopUpType(type: PopUpType) {
        // Read just before each ad plays, so a change made during play applies to the next ad.
        rewardedPopUpType = type
    }

    internal fun setRewardedPopupBannerPosition(position: AdPosition.BannerPosition) =
        positionManager.setRewardedPopupBannerPosition(this, position)

    internal fun setRewardedPopupIconPosition(position: AdPosition.IconPosition, xOffset: Int, yOffset: Int) =
        positionManager.setRewardedPopupIconPosition(this, position, xOffset, yOffset, allowUnsafeZone = false)

    internal fun setIconActionButtonPosition(position: ActionButtonPosition) =
        positionManager.setIconActionButtonPosition(this, position)

    private companion object {
        const val DEFAULT_ICON_SIZE_DP = 80
        const val PROGRESS_INTERVAL_MILLIS = 250L
    }
}
