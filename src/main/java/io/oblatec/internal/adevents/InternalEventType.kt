/*
 * The event names sent to the server for internal SDK events. Two of the values are the same
 * strings used by DisplayBannerTrackingEvent: InternalCloseAd uses internalCloseAd, and AdRendered
 * uses internalAdRendered.
 */
package io.oblatec.internal.adevents

/**
 * Each constant carries a fixed string in value, which does not always match the constant name, so
 * never derive one from the other.
 */
enum class InternalEventType(val value: String) {
    INTERNAL_AD_POSITION_CHANGE("internalAdPositionChange"),
    INTERNAL_PAUSE("internalPause"),
    INTERNAL_RESUME("internalResume"),
    INTERNAL_VOLUME_CHANGE("internalVolumeChange"),
    INTERNAL_CURRENT_VOLUME_LEVEL("internalCurrentVolumeLevel"),
    /**
     * The value here is "internalCloseAd", not a form of ELIMINATE.
     */
    INTERNAL_ELIMINATE_AD("internalCloseAd"),
    /**
     * The constant name has no INTERNAL_ prefix, but the value starts with internal.
     */
    REWARDED_OFFER("internalRewardedOffer"),
    INTERNAL_REWARD_GRANTED("internalRewardGranted"),
    INTERNAL_REWARD_REJECTED("internalRewardRejected"),
    AD_NOT_SERVED("internalAdNotServed"),
    INTERNAL_SHOW_AD("internalShowAd"),
    INTERNAL_AUDIBLE_IMPRESSION("internalAudibleImpression"),
    INTERNAL_HEADPHONES_DISCONNECTED("internalHeadphonesDisconnected"),
    INTERNAL_HEADPHONES_CONNECTED("internalHeadphonesConnected"),
    /**
     * Same string as DisplayBannerTrackingEvent.AdRendered.
     */
    INTERNAL_AD_RENDERED("internalAdRendered"),
}
