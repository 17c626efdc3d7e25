package io.oblatec.sdk.displaybanner.listener

import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.callbackData.ImpressionData

/**
 * The interface that defines the listener for ad contain an events related with ad load and show.
 * The DisplayListener interface contains the necessary event functions required for ad initialization and shown logic.
 */
interface DisplayListener {
    /**
     * Called when an ad has successfully loaded.
     *
     * @param placementID The string specifies the placement ID to which the ad is associated.
     * @param adData The data associated with the ad content.
     */
    fun onLoad(placementID: String, adData: AdData)

    /**
     * Called when an ad has failed to load.
     *
     * @param placementID The string specifies the placement ID to which the ad is associated.
     * @param failReason The variable which define of why the ad load has failed.
     */
    fun onLoadFailed(placementID: String, failReason: LoadFailReason = LoadFailReason.UnknownError)

    /**
     * Called when an ad was shown.
     *
     * @param placementID The string specifies the placement ID to which the ad is associated.
     */
    fun onShow(placementID: String)

    /**
     * Called when an ad has failed to show.
     *
     * @param placementID The string specifies the placement ID to which the ad is associated.
     * @param failReason The variable which define of why the ad show has failed.
     */
    fun onShowFailed(placementID: String, failReason: ShowFailReason = ShowFailReason.UnknownError)

    /**
     * Called when an ad was closed.
     *
     * @param placementID The string specifies the placement ID to which the ad is associated.
     * @param closeReason Variable, that contain close reason info.
     */
    fun onClose(placementID: String, closeReason: DisplayCloseReason = DisplayCloseReason.Other)

    /**
     * Called when an ad was clicked.
     *
     * @param placementID The string specifies the placement ID to which the ad is associated.
     */
    fun onClick(placementID: String)

    /**
     * Called when an impression of the ad happened.
     *
     * @param placementID The string specifies the placement ID to which the ad is associated.
     * @param data Data associated with ad
     */
    fun onImpression(placementID: String, data: ImpressionData)
}
