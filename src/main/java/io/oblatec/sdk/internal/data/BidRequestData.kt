/*
 * Defines the JSON body of a bid request as nested data classes, one per section. Fields marked
 * with SerializedName go out under that snake_case key, and the rest use the property name.
 * Nullable fields hold values that may be missing, such as the carrier or the screen size.
 */
package io.oblatec.sdk.internal.data

import com.google.gson.annotations.SerializedName

/** The body of a bid request. */
internal data class BidRequestData(
    val user: User,
    val request: Request,
    val application: Application,
    val placement: Placement,
    val device: Device,
    val geo: Geo,
    val volume: Volume,
    val regulations: Regulations,
    @SerializedName("parental_control") val parentalControl: Map<String, String>,
)

/**
 * Who is asking: the advertising, SDK and publisher user ids, plus keywords.
 */
internal data class User(
    @SerializedName("advertising_id") val advertisingID: String,
    @SerializedName("oblatec_id") val oblatecID: String,
    @SerializedName("publisher_app_user_id") val publisherAppUserId: String,
    val uid: String,
    val keywords: List<String>,
)

/**
 * The request type travels as lowercase text, such as standard.
 */
internal data class Request(
    @SerializedName("session_id") val sessionId: String,
    val type: String,
    @SerializedName("retry_amount") val retryAmount: Int,
    @SerializedName("retry_delay") val retryDelay: Long,
)

/**
 * The three mediation fields are nullable, and globalOptOut is an Int, not a Boolean.
 */
internal data class Application(
    @SerializedName("engine_version") val engineVersion: String,
    @SerializedName("engine_name") val engineName: String,
    @SerializedName("application_id") val applicationID: String,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("mediation_name") val mediationName: String?,
    @SerializedName("mediation_version") val mediationVersion: String?,
    @SerializedName("mediation_adapter_version") val mediationAdapterVersion: String?,
    @SerializedName("global_opt_out") val globalOptOut: Int,
)

/**
 * batteryLevel is text, screen size and density may be null, and headphoneStatus is a number.
 */
internal data class Device(
    val language: String,
    val manufacturer: String,
    val model: String,
    @SerializedName("system_version") val systemVersion: String,
    @SerializedName("connection_type") val connectionType: String,
    val carrier: String?,
    val inputs: List<String>,
    val outputs: List<String>,
    @SerializedName("preferred_languages") val preferredLanguages: List<String>,
    val orientation: String,
    @SerializedName("battery_level") val batteryLevel: String,
    @SerializedName("battery_condition") val batteryCondition: String,
    @SerializedName("screen_width") val screenWidth: Int?,
    @SerializedName("screen_height") val screenHeight: Int?,
    @SerializedName("screen_dpr") val screenDpr: Float?,
    val time: Long,
    @SerializedName("headphone_status") val headphoneStatus: Int,
)

internal data class Geo(val country: String, val lat: Double, val lon: Double)

internal data class Volume(@SerializedName("device_volume") val deviceVolume: Float)

/**
 * Carries the consent string under general_consent, so the Kotlin name differs from the key.
 */
internal data class Regulations(@SerializedName("general_consent") val generalConsentPayload: String)
