/*
 * Turns audio banner events into tracking requests and sends each one to the single
 * internalTrackUrl through EventTrackingManager. Both track overloads pick the fields for the
 * event, build TrackingEventParameters, and pass them to sendTrackingEvent. Every request carries
 * the event value, the ad's trackingEventPayload and the current device volume. The function-typed
 * constructor values (icon size, button position, reward type and reward flags) are called at send
 * time, so each event reports their values at that moment rather than at construction.
 */
package io.oblatec.internal.audiobanner

import io.oblatec.internal.adevents.AdEvent
import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.adevents.InternalEventType
import io.oblatec.internal.adevents.InternalTrackingEvent
import io.oblatec.internal.adevents.SkipStyleMapper
import io.oblatec.internal.adevents.TrackingEventParameters
import io.oblatec.internal.adevents.VastEvent
import io.oblatec.internal.banner.AdViewBase
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.ad.AudioAd

/**
 * Tracks audio banner ad events and VAST events.
 */
class AudioBannerEventTracker(
    private val eventTrackingManager: EventTrackingManager,
    private val internalTrackUrl: String,
    private val audioAd: AudioAd,
    private val viewModel: AdViewModel,
    private val adView: AdViewBase<*>,
    private val iconSize: () -> Int,
    private val actionButtonPosition: () -> String,
    private val rewardType: () -> AdUnit.RewardType,
    private val isRewarded: () -> Boolean,
    private val isRewardEnabled: () -> Boolean
) {

    /**
     * Only Impression adds the banner context: icon size, headphone status, action button position
     * and the zero-volume flag. Every other VAST event sends only its value, the payload and the
     * volume.
     */
    fun track(vastEvent: VastEvent) {
        when (vastEvent) {
            VastEvent.Impression -> {
                // An icon size of 0 means the default 320x50 banner
                val audioBannerIconSize = if (iconSize() == 0) "320X50" else "${iconSize()}X${iconSize()}"
                // For example, an iconSize() of 64 is sent as "64X64". The Boolean from
                // isZeroVolumeAd() is sent as 1 or 0.
                sendTrackingEvent(
                    TrackingEventParameters(
                        bladeTouchEvent = vastEvent.value,
                        customParams = viewModel.adInfo.trackingEventPayload,
                        deviceVolume = audioAd.getDeviceVolumePercent(),
                        audioBannerIconSize = audioBannerIconSize,
                        headphoneConnectionStatus = audioAd.oblatecAudioManager.headphoneStatus.intValue,
                        actionButtonPosition = actionButtonPosition(),
                        isZeroVolumeAd = if (audioAd.isZeroVolumeAd()) 1 else 0
                    )
                )
            }

            else -> {
                sendTrackingEvent(
                    TrackingEventParameters(
                        bladeTouchEvent = vastEvent.value,
                        customParams = viewModel.adInfo.trackingEventPayload,
                        deviceVolume = audioAd.getDeviceVolumePercent()
                    )
                )
            }
        }
    }

    /**
     * The with block brings internalEventType and code into scope. The event's code is sent as
     * closeInitiator and is also the first input to SkipStyleMapper.
     */
    fun track(internalTelemetryEvent: AdEvent) {
        with(internalTelemetryEvent) {
            when (internalEventType) {
                // A granted reward adds the currency and amount from adView.rewardedData, the
                // granted callback URL, the time to reward for the current rewardType(), and a
                // skip style that takes isRewarded() as its third input.
                InternalEventType.INTERNAL_REWARD_GRANTED -> {
                    sendTrackingEvent(
                        TrackingEventParameters(
                            bladeTouchEvent = internalEventType.value,
                            customParams = viewModel.adInfo.trackingEventPayload,
                            closeInitiator = code,
                            rewardCurrency = adView.rewardedData.type.value,
                            rewardCurrencyAmount = adView.rewardedData.amount,
                            rewardCallbackUrl = viewModel.adInfo.rewardGrantedCallbackUrl,
                            deviceVolume = audioAd.getDeviceVolumePercent(),
                            timeToReward = viewModel.getTimeToRewardInSeconds(rewardType()),
                            skipStyle = SkipStyleMapper.map(code, audioAd.isAudibilityCurrentlyEnforced, isRewarded())
                        )
                    )
                }

                // This matches the granted case apart from two inputs: it uses the rejected
                // callback URL, and the skip style takes isRewardEnabled() instead of
                // isRewarded().
                InternalEventType.INTERNAL_REWARD_REJECTED -> {
                    sendTrackingEvent(
                        TrackingEventParameters(
                            bladeTouchEvent = internalEventType.value,
                            customParams = viewModel.adInfo.trackingEventPayload,
                            closeInitiator = code,
                            rewardCurrency = adView.rewardedData.type.value,
                            rewardCurrencyAmount = adView.rewardedData.amount,
                            rewardCallbackUrl = viewModel.adInfo.rewardRejectedCallbackUrl,
                            deviceVolume = audioAd.getDeviceVolumePercent(),
                            timeToReward = viewModel.getTimeToRewardInSeconds(rewardType()),
                            skipStyle = SkipStyleMapper.map(code, audioAd.isAudibilityCurrentlyEnforced, isRewardEnabled())
                        )
                    )
                }

                // Headphone changes send no reward fields and no skip style, only the code as
                // closeInitiator.
                InternalEventType.INTERNAL_HEADPHONES_DISCONNECTED, InternalEventType.INTERNAL_HEADPHONES_CONNECTED -> {
                    sendTrackingEvent(
                        TrackingEventParameters(
                            bladeTouchEvent = internalEventType.value,
                            customParams = viewModel.adInfo.trackingEventPayload,
                            deviceVolume = audioAd.getDeviceVolumePercent(),
                            closeInitiator = code
                        )
                    )
                }

                else -> {
                    // Every other internal event includes a skip style, built from the code,
                    // whether audibility is currently enforced, and isRewardEnabled().
                    sendTrackingEvent(
                        TrackingEventParameters(
                            bladeTouchEvent = internalEventType.value,
                            customParams = viewModel.adInfo.trackingEventPayload,
                            closeInitiator = code,
                            deviceVolume = audioAd.getDeviceVolumePercent(),
                            skipStyle = SkipStyleMapper.map(code, audioAd.isAudibilityCurrentlyEnforced, isRewardEnabled())
                        )
                    )
                }
            }
        }
    }

    /**
     * Every track call ends here. The parameters are paired with the fixed internalTrackUrl and
     * handed to the manager without any further checks.
     */
    fun sendTrackingEvent(parameters: TrackingEventParameters) {
        eventTrackingManager.sendInternalTrackingEvent(InternalTrackingEvent(internalTrackUrl, parameters))
    }
}
