/*
 * Turns display banner lifecycle moments (impression, click, internal close, expiry and render)
 * into internal tracking events. Each public send method passes its own DisplayBannerTrackingEvent
 * constant to trackEvent, which builds the body and hands it to EventTrackingManager.
 */
package io.oblatec.internal.ad

import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.adevents.TrackingEventBody
import io.oblatec.internal.adevents.InternalTrackingEvent
import io.oblatec.internal.config.ConfigManager

internal class DisplayBannerEventTracker(
    private val eventTrackingManager: EventTrackingManager,
    private val configManager: ConfigManager,
    private val deviceTimeProvider: EpochTimeProvider
) {
    fun sendImpressionEvent(payload: String) {
        trackEvent(DisplayBannerTrackingEvent.Impression, payload)
    }

    fun sendClickEvent(payload: String) {
        trackEvent(DisplayBannerTrackingEvent.Click, payload)
    }

    fun sendInternalCloseAdEvent(payload: String) {
        trackEvent(DisplayBannerTrackingEvent.InternalCloseAd, payload)
    }

    fun sendAdExpiredEvent(payload: String) {
        trackEvent(DisplayBannerTrackingEvent.AdExpired, payload)
    }

    fun sendInternalAdRenderedEvent(payload: String) {
        trackEvent(DisplayBannerTrackingEvent.AdRendered, payload)
    }

    /**
     * The tracking API is read from the global config on every call rather than cached, so a
     * changed trackingEventApi applies to the next event. The event id and code come from the
     * constant, and the caller's payload travels as playerReason.
     */
    private fun trackEvent(
        event: DisplayBannerTrackingEvent,
        payload: String
    ) {
        val api = configManager.getGlobalConfig().trackingEventApi
        eventTrackingManager.sendInternalTrackingEvent(
            InternalTrackingEvent(
                api, TrackingEventBody(
                    trackingEventId = event.eventId,
                    playerReason = payload,
                    playerEventCode = event.eventCode,
                    timestamp = deviceTimeProvider.currentTimeMillis()
                )
            )
        )
    }
}
