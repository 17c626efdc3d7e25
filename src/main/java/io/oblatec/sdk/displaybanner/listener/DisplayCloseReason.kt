package io.oblatec.sdk.displaybanner.listener

/**
 * Reason given to DisplayListener.onClose, which defaults to Other when omitted.
 */
enum class DisplayCloseReason {
    /**
     * The ad was removed programmatically by the developer.
     */
    AdRemovedByDev,

    /**
     * The other reason caused displaying the ad to be stopped. This value will be assigned by default.
     */
    Other
}
