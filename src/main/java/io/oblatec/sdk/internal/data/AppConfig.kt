package io.oblatec.sdk.internal.data

import com.google.gson.annotations.SerializedName

/** The app config that the server sends at start. */
data class AppConfig(
    @SerializedName("country") val country: String = "",
    @SerializedName("tracking_event_api") val trackingEventApi: String = "",
    @SerializedName("display_banner_ttl_ms") val displayBannerTtlMillis: Long = 30 * 60 * 1000L,
)
