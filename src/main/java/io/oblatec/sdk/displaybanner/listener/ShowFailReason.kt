package io.oblatec.sdk.displaybanner.listener

/**
 * Reason given to DisplayListener.onShowFailed, which defaults to UnknownError when omitted.
 */
enum class ShowFailReason {
    /**
     * Ad has failed to show because no internet connection.
     */
    InternetConnectionOff,

    /**
     * Ad has failed to show because ad is not ready.
     */
    AdNotReady,

    /**
     * Ad show failure error expired.
     */
    AdExpired,

    /**
     * Ad show failure error paused sdk.
     */
    SdkPausedState,

    /**
     * Unknown show failure error.
     */
    UnknownError
}
