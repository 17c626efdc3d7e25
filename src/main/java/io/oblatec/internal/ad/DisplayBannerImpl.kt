/*
 * Runs one display banner ad through its whole life. loadAd asks AdInfoRepository for ad info and
 * moves the shared AdStateHolder from its default state to Loading and then to Loaded. showAd
 * checks the network, the payload, the state and the age of the cache, then sets Showing and hands
 * the markup to the web view. Web view events come back through handleEvent on the main dispatcher
 * and are ignored unless the state is Showing. They start the OM session, click handling and the
 * viewability timer, and the timer reports the impression once per show. Render failure, removeAd
 * and destroyAd all tear down through clear().
 */
package io.oblatec.internal.ad

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.oblatec.internal.adapter.AdapterInformation
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.coroutines.CoroutineContextProvider
import io.oblatec.internal.device.ConnectivityUtils
import io.oblatec.internal.displaybanner.DisplayBannerConfig
import io.oblatec.internal.lifecycle.ApplicationState
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.network.NetworkMonitor
import io.oblatec.internal.omsession.OmSdkInstance
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Success
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.state.AdState
import io.oblatec.internal.timer.AdTimer
import io.oblatec.internal.tracking.DisplayBannerTrackingMapper
import io.oblatec.internal.view.AdMarkView
import io.oblatec.internal.viewability.ViewabilityTracker
import io.oblatec.internal.webview.DisplayBannerWebView
import io.oblatec.sdk.displaybanner.listener.DisplayCloseReason
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.displaybanner.listener.DisplayListenerStore
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.sdk.displaybanner.listener.ShowFailReason
import io.oblatec.sdk.internal.data.domain.ErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One display banner: loads its ad from the server, renders the markup in its web view, and reports
 * to its listener under [externalPlacementID] ("abc*2" stays apart from "abc*1").
 */
internal class DisplayBannerImpl(
    private val displayBannerView: DisplayBannerWebView,
    private val activityProvider: ActivityProvider,
    private val coroutineContext: CoroutineContextProvider,
    private val displayBannerListener: DisplayListenerStore,
    private val viewabilityTracker: ViewabilityTracker,
    private val omSdkInstance: OmSdkInstance,
    private val displayBannerConfig: DisplayBannerConfig,
    private val placementID: String,
    private val externalPlacementID: String,
    private val urlLauncher: UrlLauncher,
    private val adInfoCacheProvider: AdInfoRepository,
    private val adUnitStateProvider: AdStateHolder,
    private val coroutineScope: CoroutineScope,
    private val logger: Logger,
    private val networkChecker: NetworkMonitor,
    private val adTimer: AdTimer,
    private val eventTracker: DisplayBannerEventTracker,
    private val applicationStateProvider: ApplicationStateTracker,
    private val displayBannerTrackingMapper: DisplayBannerTrackingMapper,
    configManager: ConfigManager,
    sessionManager: SessionManager,
) : DisplayBannerAd, AdEventHandler {
    /**
     * Each banner has its own custom tag. It is sent with the load request and with the impression
     * data.
     */
    private val customTagHolder: CustomTagHolder = CustomTagHolder.DefaultCustomTagHolder()
    /**
     * Built on the first call to createDisplayBannerView and returned unchanged by every later
     * call.
     */
    private var container: FrameLayout? = null
    /**
     * Created together with the container. It receives every event that handleEvent accepts, plus
     * the synthetic Failed event from clear().
     */
    private var adMarkListener: AdMarkVisibilityListener? = null
    /**
     * Only the most recent load is kept, so clear() can cancel only that one.
     */
    private var loadJob: Job? = null
    /**
     * Reset on every showAd and set when the impression fires, so each show reports at most one
     * impression.
     */
    private var impressed = false

    /**
     * Read from the store on every call, so a listener set after the banner was created still
     * receives later callbacks.
     */
    private val listener: DisplayListener? get() = displayBannerListener.listener
    /**
     * Read from the current cache each time it is used, so it is empty once the ad info has been
     * removed.
     */
    private val payload: String get() = adInfoCacheProvider.getAdInfo()?.adInfo?.trackingEventPayload.orEmpty()

    init {
        // Every web view event is handled in a new coroutine on coroutineContext.main. handleEvent
        // therefore runs after the web view callback has returned, not inside it.
        displayBannerView.setEventHandler { event -> coroutineScope.launch(coroutineContext.main) { handleEvent(event) } }
        // Going to the background cancels the impression timer. Coming back while the banner is
        // Showing and not yet impressed restarts tracking through trackViewability.
        applicationStateProvider.startTracking(coroutineScope) { state ->
            // The impression waits while the app is in the background. The tracker is shared, so it
            // keeps running for the other banners after this one is destroyed.
            if (state == ApplicationState.Background) {
                adTimer.cancel()
            } else if (getState().phase == AdState.Phase.Showing && !impressed) {
                trackViewability()
            }
        }
        // configManager and sessionManager are plain constructor parameters, and this log line is
        // their only use.
        logger.d("Display banner $externalPlacementID created in session ${sessionManager.getSessionID()} (${configManager.getCountry()})")
    }

    /**
     * No copy of the state is kept here. Every check reads the shared holder.
     */
    override fun getState(): AdState = adUnitStateProvider.get()

    override fun getActivity(): Activity? = activityProvider.getActivity()

    /**
     * Only the first call builds anything. The container takes over the web view's layoutParams,
     * which carry the pixel size from the config, and the ad mark is wrapped to its content in the
     * top-end corner.
     */
    override fun createDisplayBannerView(): View {
        container?.let { return it }
        val context = displayBannerView.view.context
        val adMark = AdMarkView(context)
        adMarkListener = AdMarkVisibilityListener(adMark)
        return FrameLayout(context).apply {
            layoutParams = displayBannerView.view.layoutParams
            addView(displayBannerView.view)
            addView(adMark, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }.also { container = it }
    }

    override fun getExistingDisplayBannerView(): View = createDisplayBannerView()

    /**
     * The checks run in order, and a failure changes no state. For example, a second loadAd during
     * a running load gets LoadAlreadyInProgress even when the device is offline.
     */
    override fun loadAd() {
        val failure = when {
            getState().phase == AdState.Phase.Loading -> LoadFailReason.LoadAlreadyInProgress
            isAdAvailable() -> LoadFailReason.AdAlreadyLoaded
            !ConnectivityUtils.isNetworkConnected(networkChecker.context) -> LoadFailReason.InternetConnectionOff
            else -> null
        }
        if (failure != null) {
            listener?.onLoadFailed(externalPlacementID, failure)
            return
        }
        // Loading is set before the coroutine is launched, so a loadAd call that comes in
        // meanwhile hits the first check.
        adUnitStateProvider.updateState(AdState(AdState.Phase.Loading))
        loadJob = coroutineScope.launch(coroutineContext.main) {
            when (val result = adInfoCacheProvider.loadAdInfo(placementID, customTagHolder.getCustomTag())) {
                is Success -> if (adInfoCacheProvider.isPayloadValid()) {
                    adUnitStateProvider.updateState(AdState(AdState.Phase.Loaded))
                    listener?.onLoad(externalPlacementID, displayBannerTrackingMapper.mapAdData(externalPlacementID))
                } else {
                    adInfoCacheProvider.removeAdInfo()
                    adUnitStateProvider.updateState(AdState())
                    listener?.onLoadFailed(externalPlacementID, LoadFailReason.InternalError)
                }

                is Failure -> {
                    adUnitStateProvider.updateState(AdState())
                    listener?.onLoadFailed(externalPlacementID, loadFailReason(result.error))
                }
            }
        }
    }

    /**
     * Example: a ServerError with code 403 gives AuthenticationError, while code 500 gives
     * InternalError.
     */
    private fun loadFailReason(error: ErrorType): LoadFailReason = when (error) {
        is ErrorType.NoFill -> LoadFailReason.NoAvailableAd
        is ErrorType.NetworkError -> LoadFailReason.InternetConnectionOff
        is ErrorType.ServerError ->
            if (error.code == 401 || error.code == 403) LoadFailReason.AuthenticationError else LoadFailReason.InternalError
        is ErrorType.UnknownError -> LoadFailReason.UnknownError
    }

    /**
     * Being offline is reported first, then not ready, then expired. Only the expired case has
     * side effects: it sends the AdExpired event while the payload is still cached, resets the
     * state and removes the cache in the background.
     */
    override fun showAd() {
        val cached = adInfoCacheProvider.getAdInfo()
        val failure = when {
            !ConnectivityUtils.isNetworkConnected(networkChecker.context) -> ShowFailReason.InternetConnectionOff
            cached == null || !adInfoCacheProvider.isPayloadValid() || getState().phase != AdState.Phase.Loaded -> ShowFailReason.AdNotReady
            !adInfoCacheProvider.isCacheValid() -> ShowFailReason.AdExpired
            else -> null
        }
        if (failure == ShowFailReason.AdExpired) {
            eventTracker.sendAdExpiredEvent(payload)
            adUnitStateProvider.updateState(AdState())
            coroutineScope.launch { adInfoCacheProvider.removeAdInfo() }
        }
        // The extra cached == null check lets the compiler smart-cast cached for the markup below.
        // That case has already been reported as AdNotReady.
        if (failure != null || cached == null) {
            listener?.onShowFailed(externalPlacementID, failure ?: ShowFailReason.AdNotReady)
            return
        }
        // Makes sure the container exists, so the Loaded event has a view for the OM session and
        // for viewability.
        createDisplayBannerView()
        impressed = false
        // Showing is set before the markup loads because handleEvent drops every event in any
        // other phase.
        adUnitStateProvider.updateState(AdState(AdState.Phase.Showing))
        displayBannerView.loadAd(cached.adInfo.adm)
    }

    override fun handleEvent(event: WebViewEvent) {
        if (getState().phase != AdState.Phase.Showing) return
        adMarkListener?.handleEvent(event)
        // The ad mark has already seen the event at this point, whatever its type.
        when (event) {
            is WebViewEvent.Loaded -> {
                // On Loaded, the OM session starts first. The impression and rendered events are
                // sent right away at render time, while the listener's onImpression waits for
                // viewability.
                container?.let { omSdkInstance.startSession(it) }
                eventTracker.sendImpressionEvent(payload)
                eventTracker.sendInternalAdRenderedEvent(payload)
                listener?.onShow(externalPlacementID)
                trackViewability()
            }

            is WebViewEvent.Failed -> {
                logger.w("Display banner $externalPlacementID failed to render (${event.errorCode})")
                // clear() resets the state to default, so any later event from this page is
                // ignored.
                clear()
                listener?.onShowFailed(externalPlacementID, ShowFailReason.UnknownError)
            }

            is WebViewEvent.Clicked -> {
                // A click without a URL is dropped entirely: no tracking event and no callback.
                // The web view's own context stands in when the activity is gone, and UrlLauncher
                // adds NEW_TASK for that case.
                val url = event.url ?: return
                val context = getActivity() ?: displayBannerView.view.context
                urlLauncher.launch(context, url)
                eventTracker.sendClickEvent(payload)
                listener?.onClick(externalPlacementID)
            }
        }
    }

    /** The impression counts once the banner has been viewable for [VIEWABLE_MILLIS]. */
    private fun trackViewability() {
        // In the background it waits: the state listener starts it once the app is back.
        if (applicationStateProvider.applicationStateFlow.value == ApplicationState.Background) return
        // Nothing is tracked before createDisplayBannerView has built the container.
        val view = container ?: return
        // The steps run in sequence: viewability is met, then the timer runs VIEWABLE_MILLIS, then
        // the guarded impression fires.
        viewabilityTracker.startTracking(view) {
            adTimer.start(coroutineScope, VIEWABLE_MILLIS) {
                // Checked again because the timer can fire after a remove, or after a second start
                // within the same show.
                if (impressed || getState().phase != AdState.Phase.Showing) return@start
                impressed = true
                omSdkInstance.impressionOccurred()
                listener?.onImpression(
                    externalPlacementID, displayBannerTrackingMapper.mapImpressionData(externalPlacementID, customTagHolder.getCustomTag())
                )
            }
        }
    }

    /** Stops what the shown or loaded ad does and forgets it. */
    private fun clear() {
        // clear() stops every tracker before it blanks the page. It sends the ad mark a Failed
        // event with code 0 so the mark reacts as it does to a failed render, and no listener
        // callback is made. The cache is then removed in the background.
        loadJob?.cancel()
        viewabilityTracker.stopTracking()
        adTimer.cancel()
        omSdkInstance.finishSession()
        displayBannerView.clear()
        adMarkListener?.handleEvent(WebViewEvent.Failed(displayBannerView, 0))
        adUnitStateProvider.updateState(AdState())
        coroutineScope.launch { adInfoCacheProvider.removeAdInfo() }
    }

    override fun removeAd() {
        // The close event goes out only when ad info is cached. The payload is read before clear()
        // starts removing the cache.
        if (adInfoCacheProvider.getAdInfo() != null) eventTracker.sendInternalCloseAdEvent(payload)
        clear()
        // onClose is reported even when nothing was loaded or shown.
        listener?.onClose(externalPlacementID, DisplayCloseReason.AdRemovedByDev)
    }

    override fun destroyAd() {
        clear()
        displayBannerView.destroy()
        // Set after clear(), which leaves the default state, so Destroyed is the final phase. No
        // onClose is sent.
        adUnitStateProvider.updateState(AdState(AdState.Phase.Destroyed))
    }

    override fun setCustomTag(tag: String) = customTagHolder.setCustomTag(tag)

    override fun setListener(listener: DisplayListener?) {
        displayBannerListener.listener = listener
    }

    /**
     * Needs both a fresh cache and a valid payload. isAdCached only checks that ad info is
     * present, so an expired ad is cached but not available.
     */
    override fun isAdAvailable(): Boolean = adInfoCacheProvider.isCacheValid() && adInfoCacheProvider.isPayloadValid()

    override fun isAdCached(): Boolean = adInfoCacheProvider.getAdInfo() != null

    override fun setAdapterInformation(info: AdapterInformation) = adInfoCacheProvider.setAdapterInformation(info)

    /**
     * Reports the failure without touching state or the load in progress.
     */
    override fun triggerMultipleLoadAdCallsDuringHoldError() {
        listener?.onLoadFailed(externalPlacementID, LoadFailReason.LoadAlreadyInProgress)
    }

    private companion object {
        /**
         * One second of viewable time before onImpression is reported.
         */
        const val VIEWABLE_MILLIS = 1000L
    }
}
