/*
 * Finds the headphone state from the output devices at construction. While listening, it updates
 * that state from headset-plug broadcasts. At most one receiver is registered, on the application
 * context.
 */
package io.oblatec.internal.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.oblatec.internal.audio.headphones.HeadphoneStatus

/** Knows whether headphones are connected, and tells of each change once listening. */
internal class OblatecAudioManager(context: Context) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var receiver: BroadcastReceiver? = null

    /**
     * Checked once, at construction. A wired headset, wired headphones, Bluetooth A2DP or a USB
     * headset counts as connected.
     */
    var headphoneStatus: HeadphoneStatus = if (
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADPHONE_TYPES }
    ) HeadphoneStatus.CONNECTED else HeadphoneStatus.DISCONNECTED
        private set

    fun startListening(onChange: (HeadphoneStatus) -> Unit) {
        // A second call is ignored, and the first onChange stays in place.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The broadcast's state extra is 1 when plugged in. If the extra is missing it
                // reads as 0, which means disconnected.
                val status = if (intent.getIntExtra("state", 0) == 1) HeadphoneStatus.CONNECTED else HeadphoneStatus.DISCONNECTED
                // The sticky broadcast replayed at registration is skipped, and so is a broadcast
                // that repeats the current status.
                if (isInitialStickyBroadcast || status == headphoneStatus) return
                headphoneStatus = status
                onChange(status)
            }
        }.also { appContext.registerReceiver(it, IntentFilter(AudioManager.ACTION_HEADSET_PLUG)) }
    }

    fun stopListening() {
        // A second call does nothing, because receiver is already null.
        receiver?.let { appContext.unregisterReceiver(it) }
        receiver = null
    }

    private companion object {
        val HEADPHONE_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
    }
}
