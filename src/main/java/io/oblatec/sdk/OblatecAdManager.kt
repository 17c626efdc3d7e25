/*
 * Routes SDK calls for ad placements, keyed by placement ID, to one of two registries: audio ad
 * units in adUnits under adUnitsLock, and display banners in displayBannerUnits under
 * bannerAdLock. Calls that serve both kinds look in the audio map first and fall back to the
 * banner map, while audio-only setters log a warning and return when the ID is unknown. Banners
 * can be created and asked to load before SDK init: loadAd parks the ID in
 * pendingBannerPlacements, and the init listener registered in the init block later loads each
 * parked banner. Listeners are stored globally, pushed to every existing unit and handed to units
 * created afterwards.
 */
package io.oblatec.sdk

import android.app.Activity
import android.view.View

import androidx.annotation.GuardedBy

import io.oblatec.internal.adapter.AdapterInformation
import io.oblatec.internal.ad.DisplayBannerAd
import io.oblatec.internal.ad.DisplayBannerFactory
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.status.SdkStatus
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object OblatecAdManager {

    /**
     * At most one audio unit per placement ID. createAdUnit replaces it when the same ID is
     * created from a different activity instance.
     */
    @GuardedBy("adUnitsLock")
    private val adUnits = mutableMapOf<String, AdUnit>()
    private val adUnitsLock = Any()

    /**
     * Banner IDs whose loadAd arrived before SDK init. onSdkInitialized drains it, and
     * destroyAdUnit clears an ID from it.
     */
    @GuardedBy("bannerAdLock")
    private val pendingBannerPlacements = mutableSetOf<String>()

    /**
     * Keyed by the full external ID, including any "*" suffix. "abc*1" and "abc*2" are therefore
     * two separate banners that share the base ID "abc".
     */
    @GuardedBy("bannerAdLock")
    private val displayBannerUnits = mutableMapOf<String, DisplayBannerAd>()
    private val bannerAdLock = Any()

    /**
     * Last listener passed to setDisplayListener. createDisplayBannerAd reads it so banners
     * created later receive it too.
     */
    private var displayListener: DisplayListener? = null
    /**
     * Last listener passed to setAudioListener. createAdUnit reads it so audio units created later
     * receive it.
     */
    private var audioListener: AdListener? = null

    /**
     * With SupervisorJob, a failing destroyAdUnit coroutine does not cancel the scope, so later
     * launches still run.
     */
    private val mainScope = CoroutineScope(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER + SupervisorJob())

    /**
     * The factory is resolved from the DI graph only on first read. Its one reader,
     * createDisplayBannerAd, calls initDi first on the not-yet-initialized path.
     */
    private val displayBannerFactoryLazy: Lazy<DisplayBannerFactory> =
        lazy(DisplayBannerFactoryGetter)

    private val displayBannerFactory: DisplayBannerFactory
        get() = displayBannerFactoryLazy.value

    private val initListener = AdManagerInitListener()

    /**
     * Runs once, when the object is first accessed. From then on a successful init replays parked
     * banner loads through onSdkInitialized.
     */
    init {
        OblatecSDK.addOnInitializationListener(initListener)
    }

    /**
     * The four audio creators differ only in the placement type they pass to createAdUnit.
     */
    @JvmStatic
    public fun createAudioBannerAd(activity: Activity, placementID: String) {
        createAdUnit(activity, InternalPlacementType.AudioBannerAd, placementID)
    }

    @JvmStatic
    public fun createAudioIconAd(activity: Activity, placementID: String) {
        createAdUnit(activity, InternalPlacementType.AudioIconAd, placementID)
    }

    @JvmStatic
    public fun createRewardedAudioBannerAd(activity: Activity, placementID: String) {
        createAdUnit(activity, InternalPlacementType.RewardedAudioBannerAd, placementID)
    }

    @JvmStatic
    public fun createRewardedAudioIconAd(activity: Activity, placementID: String) {
        createAdUnit(activity, InternalPlacementType.RewardedAudioIconAd, placementID)
    }

    /**
     * Creates and returns a banner view for displaying ads.
     * Note: This method can be called before SDK initialization.
     *
     * @param activity the activity used to create the banner view
     * @param placementID the ID of the ad placement
     * @return Display banner view
     */
    @JvmStatic
    fun createDisplayBannerAd(activity: Activity, placementID: String): View {
        // The check, replacement and registration all happen under one lock, so two concurrent
        // calls for the same ID cannot both register a banner.
        synchronized(bannerAdLock) {
            val isSdkReady = SdkStatus.instance.isInitialized()

            // If this placementID is already used by another banner,
            // remove the existing one so it won't affect our new one.
            displayBannerUnits[placementID]?.let { currentDisplayBannerAd ->
                if (currentDisplayBannerAd.getActivity() === activity) {
                    // Reference equality on the activity: only the very same instance gets the
                    // existing view back, and no new banner is built. A recreated activity counts
                    // as different.
                    Logger.instance.w("createDisplayBannerView() called when view already created - current state: ${currentDisplayBannerAd.getState()}")
                    Logger.instance.i("Returning existing DisplayBanner view for ${describePlacement(placementID)}.")
                    return currentDisplayBannerAd.getExistingDisplayBannerView()
                }
                // For a different activity, the old banner is removed and dropped first. A pending
                // flag for this ID stays in pendingBannerPlacements, so after init the new banner
                // is the one loaded.
                currentDisplayBannerAd.removeAd()
                displayBannerUnits.remove(placementID)
            }


            // Before init, only DI is set up, using the application context. The banner is still
            // built and its view returned, but loading waits for onSdkInitialized.
            if (!isSdkReady) {
                OblatecSDK.oblatecSDKCore.initDi(activity.applicationContext)
                Logger.instance.w("Created new DisplayBannerAdUnit for placementID ${describePlacement(placementID)} on hold, waiting for a successful init")
            } else {
                Logger.instance.i("Creating display banner view for placement: ${describePlacement(placementID)}")
            }

            // The internal ID is the text before the first "*": "abc*2" gives "abc", and "abc"
            // stays "abc". The full ID remains the external one and the map key.
            val internalPlacementId = placementID.getBasePlacementId()
            val displayBannerAd = displayBannerFactory.create(
                activity = activity,
                internalPlacementId = internalPlacementId,
                externalPlacementId = placementID
            )

            // The banner is registered and given the current listener before its view is built, so
            // lookups by ID find it at once.
            displayBannerUnits[placementID] = displayBannerAd
            displayBannerAd.setListener(displayListener)
            if (isSdkReady) {
                Logger.instance.d("Created new DisplayBannerAdUnit for ${describePlacement(placementID)}.")
            }
            return displayBannerAd.createDisplayBannerView()
        }
    }

    @JvmStatic
    fun setDisplayListener(displayListener: DisplayListener?) {
        // Stored first so banners created later pick it up, then applied to every registered
        // banner. Passing null clears the listener on all of them.
        this.displayListener = displayListener
        synchronized(bannerAdLock) {
            for (banner in displayBannerUnits.values) {
                banner.setListener(displayListener)
            }
            Logger.instance.i("Display listener set")
        }
    }

    @JvmStatic
    public fun setAudioListener(adListener: AdListener?) {
        // Same pattern as setDisplayListener, but for audio units: stored for future units, then
        // applied to each existing one. Passing null clears it.
        audioListener = adListener
        synchronized(adUnitsLock) {
            for (audioAdUnit in adUnits.values) {
                audioAdUnit.setAudioAdListener(adListener)
            }
            Logger.instance.i("Audio listener set")
        }
    }

    /**
     * Loads an ad for the specified placement.
     * This method can be called before SDK initialization.
     *
     * @param placementID The ID of the ad placement.
     */
    @JvmStatic
    fun loadAd(placementID: String) {
        // Handles display banners only. An audio placement ID is not in displayBannerUnits, so it
        // logs "has not been created".
        synchronized(bannerAdLock) {
            val displayBannerAd = displayBannerUnits[placementID]

            if (displayBannerAd != null) {
                val isSdkReady = SdkStatus.instance.isInitialized()

                // Example before init: the first loadAd("abc") parks "abc". A second call reports
                // an error through the banner and returns, leaving "abc" parked. After init the
                // banner loads exactly once.
                if (!isSdkReady) {
                    // Already waiting for results - Cannot call load multiple times in a row
                    if (pendingBannerPlacements.contains(placementID)) {
                        Logger.instance.w("Another loadAd is triggered and waiting for a response.")
                        displayBannerAd.triggerMultipleLoadAdCallsDuringHoldError()
                        return
                    }

                    Logger.instance.w("SDK is not initialized. Ad unit creation and Ad load will be done automatically after a successful initialization.")
                    pendingBannerPlacements.add(placementID)
                    return
                }

                Logger.instance.i("Loading ad for ${describePlacement(placementID)}.")
                displayBannerAd.loadAd()
            } else {
                Logger.instance.w("loadAd failed, ${describePlacement(placementID)} has not been created.")
            }
        }
    }

    /**
     * Looking up, releasing and inserting use separate lock sections. The release of an old unit
     * runs outside the lock.
     */
    private fun createAdUnit(activity: Activity, adType: InternalPlacementType, placementID: String) {
        val existingAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }

        if (existingAdUnit != null) {
            // The same activity instance means the unit already exists. It is kept with all its
            // settings, and a different placement type passed here is not applied.
            if (existingAdUnit.activityRef.get() === activity) {
                //already created
                return
            }
            // Otherwise the old unit is released and removed before its replacement is inserted.
            existingAdUnit.release()
            synchronized(adUnitsLock) { adUnits.remove(placementID) }
        }

        synchronized(adUnitsLock) {
            // The new unit gets the audio listener currently stored, which may be null.
            adUnits[placementID] = AdUnit(activity, adType, placementID).apply {
                setAudioAdListener(audioListener)
            }
        }
    }

    @JvmStatic
    fun showAd(placementID: String) {
        // Audio units take precedence: if an ID is in both maps, only the audio unit is shown.
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            audioAdUnit.showAd()
            return
        }

        synchronized(bannerAdLock) {
            val displayBannerAd = displayBannerUnits[placementID]

            if (displayBannerAd == null) {
                Logger.instance.w("showAd failed, ${describePlacement(placementID)} has not been created.")
                return
            }

            Logger.instance.i("Showing ad for ${describePlacement(placementID)}.")
            displayBannerAd.showAd()
        }
    }

    @JvmStatic
    public fun setAutoResumeAdsActivitiesList(placementID: String, activities: List<Class<out Activity>>) {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (adUnit != null) {
            // The list becomes a Set, so duplicates collapse. This applies to audio units only, so
            // banner IDs log a warning.
            adUnit.setWhitelistedActivities(activities.toSet())
        } else {
            Logger.instance.w("setAutoResumeAdsActivitiesList failed, ${describePlacement(placementID)} has not been created.")
        }
    }

    @JvmStatic
    fun removeAd(placementID: String) {
        // Same lookup order as showAd: an audio unit with this ID handles the removal, and the
        // banner map is not consulted.
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            audioAdUnit.removeAd()
            return
        }

        synchronized(bannerAdLock) {
            val displayBannerAd = displayBannerUnits[placementID]

            if (displayBannerAd == null) {
                Logger.instance.w("removeAd failed, ${describePlacement(placementID)} has not been created.")
                return
            }

            Logger.instance.i("Removing ad for ${describePlacement(placementID)}.")
            displayBannerAd.removeAd()
        }
    }

    @JvmStatic
    fun destroyAdUnit(placementID: String) {
        // Runs asynchronously on the SDK main dispatcher, so the call returns before destruction
        // happens.
        mainScope.launch {
            val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
            if (audioAdUnit == null) {
                // Banner path: the banner is destroyed, then dropped from both the unit map and
                // the pending set, so init will not load it later.
                synchronized(bannerAdLock) {
                    displayBannerUnits[placementID]?.let {
                        Logger.instance.i("Destroying ad unit for ${describePlacement(placementID)}.")
                        it.destroyAd()
                        displayBannerUnits.remove(placementID)
                        pendingBannerPlacements.remove(placementID)
                        return@launch
                    }

                }

                // Reached only when the ID is in neither map.
                Logger.instance.w("destroyAdUnit failed, ${describePlacement(placementID)} has not been created.")
                return@launch
            }

            // The unit is flagged before anything else. If it is playing, removeAd starts the
            // removal and join suspends this coroutine, without blocking the thread, until
            // removeAdJob finishes.
            audioAdUnit.flagForDestruction()
            if (audioAdUnit.isPlaying()) {
                audioAdUnit.removeAd()
                audioAdUnit.removeAdJob?.join()
            }

            // The map entry is dropped only after release, so lookups during the wait above still
            // find the unit. Only this unit's entry: one created under the ID during the wait stays.
            audioAdUnit.release()
            synchronized(adUnitsLock) {
                adUnits.remove(placementID, audioAdUnit)
            }
        }
    }

    @JvmStatic
    fun setCustomTag(placementID: String, tag: String) {
        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            audioAdUnit.setCustomTag(tag)
            return
        }

        synchronized(bannerAdLock) {
            val displayBannerAd = displayBannerUnits[placementID]

            if (displayBannerAd == null) {
                Logger.instance.w("setCustomTag failed, ${describePlacement(placementID)} has not been created.")
                return
            }

            Logger.instance.i("Setting custom tag for ${describePlacement(placementID)}: $tag")
            displayBannerAd.setCustomTag(tag)
        }
    }

    @JvmStatic
    public fun trackRewardedOffer(placementID: String) {
        // Audio units only. A banner ID passes isPlacementExist but still logs "placement doesn't
        // exist" here, as do the other audio-only calls below.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("TrackRewardedOffer failed, placement doesn't exist")
            return
        }

        adUnit.trackRewardedOffer()
    }

    @JvmStatic
    @JvmOverloads
    public fun setIconPosition(
        placementID: String,
        iconPosition: AdPosition.IconPosition,
        xOffset: Int,
        yOffset: Int,
        draggable: Boolean = false
    ) {
        // @JvmOverloads also generates a Java overload without draggable, which defaults to false.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetIconPosition failed, placement doesn't exist")
            return
        }

        adUnit.setIconPosition(iconPosition, xOffset, yOffset, draggable)
    }

    @JvmStatic
    @JvmOverloads
    public fun setIconRect(
        placementID: String,
        leftFrac: Float,
        bottomFrac: Float,
        rightFrac: Float,
        topFrac: Float,
        iconPositionOrdinal: Int,
        draggable: Boolean = false
    ) {
        // The four fractions and the ordinal are passed through unchanged; no range check is made
        // here.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("setIconRect failed, placement doesn't exist")
            return
        }

        adUnit.setIconRect(leftFrac, bottomFrac, rightFrac, topFrac, iconPositionOrdinal, draggable)
    }

    @JvmStatic
    public fun setBannerPosition(placementID: String, position: AdPosition.BannerPosition) {
        // Takes effect only for an audio unit with this ID; otherwise it logs a warning and
        // returns.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetBannerPosition failed, placement doesn't exist")
            return
        }

        adUnit.setBannerPosition(position)
    }

    @JvmStatic
    public fun setIconSize(placementID: String, size: Int) {
        // The size is forwarded as is; this method does not validate it.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetIconSize failed, placement doesn't exist")
            return
        }

        adUnit.setIconSize(size)
    }

    @JvmStatic
    public fun setAudioOnlyBackgroundColor(placementID: String, hexColor: String) {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetAudioOnlyBackground failed, placement doesn't exist")
            return
        }

        // The hex string goes to the unit's visualization manager with no parsing or validation
        // here. The same holds for the two color setters below.
        adUnit.visualizationManager.setAudioOnlyBackgroundColor(hexColor)
    }

    @JvmStatic
    public fun setAudioOnlyAnimationColor(placementID: String, hexColor: String) {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetAudioOnlyAnimation failed, placement doesn't exist")
            return
        }

        adUnit.visualizationManager.setAudioOnlyAnimationColor(hexColor)
    }

    @JvmStatic
    public fun setProgressBarColor(placementID: String, hexColor: String) {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetProgressBar failed, placement doesn't exist")
            return
        }

        adUnit.visualizationManager.setProgressBarColor(hexColor)
    }

    @JvmStatic
    public fun setRewardedPopupType(placementID: String, type: AdUnit.PopUpType) {
        // Sets the rewarded pop-up style on the audio unit. Banner IDs are rejected like other
        // audio-only calls.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetRewardedPopupType failed, placement doesn't exist")
            return
        }

        adUnit.setRewardedPopUpType(type)
    }

    @JvmStatic
    public fun setRewardedPopupBannerPosition(placementID: String, bannerPosition: AdPosition.BannerPosition) {
        // Placement of the rewarded pop-up banner, forwarded to the audio unit.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetRewardedPopupBannerPosition failed, placement doesn't exist")
            return
        }

        adUnit.setRewardedPopupBannerPosition(bannerPosition)
    }

    @JvmStatic
    public fun setRewardedPopupIconPosition(placementID: String, iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {
        // Unlike setIconPosition, this has no draggable parameter and no overloads.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetRewardedPopupIconPosition failed, placement doesn't exist")
            return
        }

        adUnit.setRewardedPopupIconPosition(iconPosition, xOffset, yOffset)
    }

    @JvmStatic
    public fun setIconActionButtonPosition(placementID: String, position: AdUnit.ActionButtonPosition) {
        // Forwarded to the audio unit only.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SetIconActionButtonPosition failed, placement doesn't exist")
            return
        }

        adUnit.setIconActionButtonPosition(position)
    }

    @JvmStatic
    public fun isAdAvailable(placementID: String): Boolean {
        // An audio unit answers directly without logging. Only the banner path logs availability,
        // and an unknown ID returns false.
        val adUnit = synchronized(adUnitsLock) {  adUnits[placementID] }
        if (adUnit != null) {
            return adUnit.isAdAvailable()
        }

        synchronized(bannerAdLock) {
            val displayBannerAd = displayBannerUnits[placementID]
            if (displayBannerAd != null) {
                val adAvailable = displayBannerAd.isAdAvailable()
                if (adAvailable) {
                    Logger.instance.i("Ad is available for ${describePlacement(placementID)}.")
                } else {
                    Logger.instance.w("Ad is not available for ${describePlacement(placementID)}.")
                }
                return adAvailable
            }
        }

        Logger.instance.w("IsAdAvailable failed, ${describePlacement(placementID)} has not been created.")
        return false
    }

    @JvmStatic
    public fun isAdCached(placementID: String): Boolean {
        // The existence check covers both maps. The "?: false" handles a banner removed between
        // the separate lock sections.
        if (!isPlacementExist(placementID)) {
            Logger.instance.w("IsAdCached failed, placement doesn't exist")
            return false
        }

        val audioAdUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        if (audioAdUnit != null) {
            return audioAdUnit.isAdCached()
        }

        return synchronized(bannerAdLock) {
            displayBannerUnits[placementID]?.isAdCached() ?: false
        }
    }

    @JvmStatic
    public fun isAudioAdPlaying(placementID: String): Boolean {

        if (!isPlacementExist(placementID)) {
            Logger.instance.w("IsAdPlaying failed, placement doesn't exist")
            return false
        }

        // A banner ID passes the check above but returns false here, without a warning.
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: return false

        return adUnit.isStartedPlaying()
    }

    @JvmStatic
    public fun isAnyAudioAdPlaying(): Boolean {
        // The whole scan runs under the lock. It is true as soon as any audio unit reports it has
        // started playing.
        return synchronized(adUnitsLock) { adUnits.values.any { it.isStartedPlaying() } }
    }

    @JvmStatic
    public fun shouldPreserveGameAudio(placementID: String): Boolean {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] }
        // An unknown or banner ID returns false without logging.
        return adUnit?.isZeroVolumeAd() ?: false
    }

    @JvmStatic
    public fun trackAdShowBlocked(placementID: String) {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("TrackAdShowBlocked failed, placement doesn't exist")
            return
        }

        // Forwarded only to an audio unit with this ID.
        adUnit.trackAdShowBlocked()
    }

    @JvmStatic
    public fun suspendAd(placementID: String) {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("SuspendAd failed, placement doesn't exist")
            return
        }

        // Audio units only; resumeAd below is its counterpart.
        adUnit.suspendAd()
    }

    @JvmStatic
    public fun resumeAd(placementID: String) {
        val adUnit = synchronized(adUnitsLock) { adUnits[placementID] } ?: run {
            Logger.instance.w("ResumeAd failed, placement doesn't exist")
            return
        }

        adUnit.resumeAd()
    }

    @JvmStatic
    @JvmOverloads
    public fun setAdapterInformation(
        placementID: String,
        mediationName: String,
        mediationVersion: String,
        adapterVersion: String,
        floorPrice: String? = null
    ) {
        // The info object is built before the lock is taken, and even when the ID turns out to be
        // unknown.
        val adapterInformation = AdapterInformation(mediationName, mediationVersion, adapterVersion, floorPrice)
        // Display banners only, so audio placement IDs log "has not been created".
        synchronized(bannerAdLock) {
            val displayBannerAd = displayBannerUnits[placementID]

            if (displayBannerAd == null) {
                Logger.instance.w("setAdapterInformation failed, ${describePlacement(placementID)} has not been created.")
                return
            }

            displayBannerAd.setAdapterInformation(adapterInformation)
            Logger.instance.i("Adapter information set for ${describePlacement(placementID)}: $adapterInformation")
        }
    }

    @JvmStatic
    fun isPlacementExist(placementID: String): Boolean {
        // Checks the audio map, then the banner map, each under its own lock; the two locks are
        // never held together.
        if (synchronized(adUnitsLock) { adUnits.containsKey(placementID) }) return true
        return synchronized(bannerAdLock) { displayBannerUnits.containsKey(placementID) }
    }

    private fun String.getBasePlacementId(): String {
        // split keeps the text before the first "*": "abc*2*x" gives "abc".
        return if (this.contains("*")) this.split("*")[0] else this
    }

    private fun describePlacement(placementId: String): String {
        // "abc*2" gives "placementID: abc, instance(2)", and "abc*" gives "instance()". Any parts
        // after a second "*" are dropped.
        return if (placementId.contains("*")) {
            val parts = placementId.split("*")
            "placementID: ${parts[0]}, instance(${parts[1]})"
        } else {
            "placementID: $placementId"
        }
    }

    private fun onSdkInitialized() {
        synchronized(bannerAdLock) {

            // The set is copied so entries can be removed during the loop without breaking
            // iteration. An ID whose banner is gone stays parked.
            val placementsToLoad = pendingBannerPlacements.toSet()

            placementsToLoad.forEach { placementId ->
                val displayBannerAd = displayBannerUnits[placementId]
                if (displayBannerAd != null) {
                    Logger.instance.d("Created new DisplayBannerAdUnit for ${describePlacement(placementId)}.")
                    Logger.instance.i("Loading ad for ${describePlacement(placementId)}.")
                    displayBannerAd.loadAd()
                    pendingBannerPlacements.remove(placementId)
                }
            }
        }
    }

    /**
     * A named function object serves as the lazy initializer. It reads the factory from the SDK
     * core's app component on first access.
     */
    private object DisplayBannerFactoryGetter : () -> DisplayBannerFactory {
        override fun invoke(): DisplayBannerFactory {
            return OblatecSDK.oblatecSDKCore.appComponent.displayBannerFactory
        }
    }

    /**
     * Only success acts. On failure nothing happens, and parked banners stay parked until a later
     * successful init.
     */
    private class AdManagerInitListener : SdkInitializationListener {
        override fun onInitializationSucceed() {
            OblatecAdManager.onSdkInitialized()
        }

        override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
        }
    }
}
