/*
 * Builds the ad data and impression data handed to a display banner's listener, adding the current
 * session ID and the country from the config to the placement ID.
 */
package io.oblatec.internal.tracking

import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.session.SessionManager
import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.callbackData.ImpressionData

/** Puts the session and config into the data that a banner's listener receives. */
internal interface DisplayBannerTrackingMapper {
    fun mapAdData(placementID: String): AdData
    fun mapImpressionData(placementID: String, customTag: String?): ImpressionData

    class Default(
        private val sessionManager: SessionManager,
        private val configManager: ConfigManager,
    ) : DisplayBannerTrackingMapper {
        override fun mapAdData(placementID: String) =
            AdData(placementID, sessionManager.getSessionID(), configManager.getCountry())

        /**
         * Impression data also carries the developer's custom tag, which may be null.
         */
        override fun mapImpressionData(placementID: String, customTag: String?) =
            ImpressionData(placementID, sessionManager.getSessionID(), configManager.getCountry(), customTag)
    }
}
