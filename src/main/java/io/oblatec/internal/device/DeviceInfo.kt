/*
 * Reads device state: volume, audio outputs, battery, locale and input languages, orientation,
 * carrier name and network type. Each reader queries a system service or a sticky broadcast when
 * called. Instead of failing when the source is missing, it returns a fallback such as 0, -1,
 * "unknown", an empty list, null or NONE.
 */
package io.oblatec.internal.device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager
import io.oblatec.sdk.internal.util.OblatecSDKNetworkType
import java.util.Locale

/** Music stream volume as a percentage of its maximum, to two decimals. */
fun getDeviceVolumePercent(audioManager: AudioManager): Float {
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // A stream with no maximum reports 0 rather than dividing by zero.
    if (max <= 0) return 0f
    // For example, volume 7 of a maximum of 15 gives 46.666…, which is then passed to roundTwo.
    return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max).roundTwo()
}

fun AudioManager.getDeviceVolumeStr(): String = getDeviceVolumePercent(this).toString()

fun getAudioDeviceTypes(audioManager: AudioManager, flags: Int): List<String> =
    audioManager.getDevices(flags).map { it.type.toString() }

/**
 * With a null receiver, this returns the last sticky battery broadcast without registering
 * anything, or null if there is none.
 */
private fun Context.batteryIntent(): Intent? =
    registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

fun Context.getDeviceBatteryLevel(): Int {
    val intent = batteryIntent() ?: return -1
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // Level 45 of scale 50 gives 90. Integer division truncates, so 2 of 3 gives 66.
    return if (level < 0 || scale <= 0) -1 else level * 100 / scale
}

fun Context.getDeviceBatteryState(): String =
    when (batteryIntent()?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
        BatteryManager.BATTERY_STATUS_FULL -> "full"
        BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
        else -> "unknown"
    }

fun Context.getDeviceLocale(): Locale = resources.configuration.locales[0]

fun Context.getDeviceInputLanguages(): List<String> {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return emptyList()
    // Collects the languages of every enabled input method's subtypes, including implicitly
    // selected ones. Blank tags are dropped and duplicates are removed, keeping first-seen order.
    return manager.enabledInputMethodList
        .flatMap { manager.getEnabledInputMethodSubtypeList(it, true) }
        .map { it.languageTag }
        .filter { it.isNotEmpty() }
        .distinct()
}

fun Context.getOrientationString(): String =
    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

fun Context.getSimOperatorName(): String? =
    (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simOperatorName?.takeIf { it.isNotEmpty() }

fun Context.getActiveNetworkType(): OblatecSDKNetworkType {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // No service, no active network or no capabilities all give NONE. By the order of the checks,
    // Wi-Fi wins over cellular when both transports are present.
    val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return OblatecSDKNetworkType.NONE
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> OblatecSDKNetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> OblatecSDKNetworkType.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> OblatecSDKNetworkType.ETHERNET
        else -> OblatecSDKNetworkType.UNKNOWN
    }
}
