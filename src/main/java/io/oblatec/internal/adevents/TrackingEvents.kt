/*
 * Tracking requests and their bodies. body is typed Any and holds either a TrackingEventBody for
 * display banners or a TrackingEventParameters for audio ads. SkipStyleMapper turns the close and
 * reward settings into the skip-style string.
 */
package io.oblatec.internal.adevents

/** One tracking request: where it goes and the body that is posted there. */
data class InternalTrackingEvent(val url: String, val body: Any)

/** Body of a display banner event. */
data class TrackingEventBody(
    val trackingEventId: String,
    val playerReason: String,
    val playerEventCode: Int,
    val timestamp: Long,
)

/** Body of an audio ad event; fields left null are not sent. */
data class TrackingEventParameters(
    val bladeTouchEvent: String,
    val customParams: String,
    val deviceVolume: Float,
    val audioBannerIconSize: String? = null,
    val headphoneConnectionStatus: Int? = null,
    val actionButtonPosition: String? = null,
    val isZeroVolumeAd: Int? = null,
    val closeInitiator: Int? = null,
    val rewardCurrency: String? = null,
    val rewardCurrencyAmount: Int? = null,
    val rewardCallbackUrl: String? = null,
    val timeToReward: Int? = null,
    val skipStyle: String? = null,
)

/** VAST playback events of an audio ad. */
enum class VastEvent(val value: String) {
    /**
     * The values are the standard VAST tracking event names.
     */
    Impression("impression"),
    Start("start"),
    FirstQuartile("firstQuartile"),
    Midpoint("midpoint"),
    ThirdQuartile("thirdQuartile"),
    Complete("complete"),
    Click("click"),
}

/** How the ad could be skipped when an event fires. */
object SkipStyleMapper {
    /**
     * Reward settings win over closeInitiator. For example, a rewarded ad with enforced audibility
     * gives audible_rewarded for any initiator. Enforced audibility alone has no effect, and a
     * non-rewarded ad with CODE_USER gives user_skip.
     */
    fun map(closeInitiator: Int, isAudibilityEnforced: Boolean, isRewarded: Boolean): String = when {
        isRewarded && isAudibilityEnforced -> "audible_rewarded"
        isRewarded -> "rewarded"
        closeInitiator == AdEvent.CODE_USER -> "user_skip"
        else -> "none"
    }
}
