package io.oblatec.internal.metadata

import io.oblatec.sdk.internal.util.OblatecSDKNetworkType

/**
 * Snapshot of device state for one request. The use case passes every field by position, so
 * reordering the String or List parameters here would swap values silently instead of failing to
 * compile.
 */
data class ClientMetadata(
    /**
     * [android.os.Build].MANUFACTURER
     */
    val deviceManufacturer: String,

    /**
     * [android.os.Build].MODEL
     */
    val deviceModel: String,

    /**
     * [android.os.Build.VERSION].RELEASE
     */
    val deviceOsVersion: String,

    /**
     * Language tag of the device locale, e.g. `en-US`
     */
    val currentLanguage: String,

    /**
     * Currently active network type.
     */
    val activeNetworkType: OblatecSDKNetworkType,

    /**
     * SIM operator name, or `null` if there is none.
     */
    val simOperatorName: String?,


    /**
     * Types of available audio input devices
     */
    val deviceInputInfo: List<String>,

    /**
     * Types of available audio output devices
     */
    val deviceOutputInfo: List<String>,

    /**
     * Languages of input device, sorted.
     */
    val deviceInputLanguages: List<String>,

    /**
     * Orientation as String value.
     */
    val orientationString: String,

    /**
     * Battery level of a device.
     */
    val deviceBatteryLevel: Int,

    /**
     * Battery state of a device.
     */
    val deviceBatteryState: String,

    /**
     * Current sound volume level.
     */
    val deviceVolumeLevel: Float,
)
