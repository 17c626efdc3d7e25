/*
 * Collects a snapshot of device, locale, network, audio, orientation, battery and volume state
 * into a ClientMetadata on the IO dispatcher. The use case runs as a BackgroundTask and reads each
 * value through the device helper functions. It wraps the snapshot in Success, or returns Failure
 * when any read throws.
 */
package io.oblatec.internal.metadata

import android.content.Context
import android.media.AudioManager
import android.os.Build

import io.oblatec.internal.task.BackgroundTask
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.device.getActiveNetworkType
import io.oblatec.internal.device.getAudioDeviceTypes
import io.oblatec.internal.device.getDeviceBatteryLevel
import io.oblatec.internal.device.getDeviceBatteryState
import io.oblatec.internal.device.getDeviceInputLanguages
import io.oblatec.internal.device.getDeviceLocale
import io.oblatec.internal.device.getDeviceVolumePercent
import io.oblatec.internal.device.getOrientationString
import io.oblatec.internal.device.getSimOperatorName

import kotlinx.coroutines.Dispatchers

class GenerateClientMetadataUseCase(
    context: Context,
    private val audioManager: AudioManager
) : BackgroundTask<ClientMetadata>(Dispatchers.IO) {

    /**
     * Only the application context is kept, so the caller's own context is not retained by this
     * task.
     */
    private val applicationContext: Context = context.applicationContext

    override suspend fun doInBackground(): Result<ClientMetadata, Throwable> {
        // The return inside the block exits doInBackground directly with Success, so getOrElse
        // runs only when one of the reads threw.
        return runCatching {
            // Audio device enumeration is only available from API 23
            val isSdkAtLeast23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            // Null Build strings become empty strings. Below API 23 both audio device lists are
            // empty. Input languages are sorted, so the same set always gives the same order.
            return Success(
                ClientMetadata(
                    Build.MANUFACTURER.orEmpty(),
                    Build.MODEL.orEmpty(),
                    Build.VERSION.RELEASE.orEmpty(),
                    applicationContext.getDeviceLocale().toLanguageTag(),
                    applicationContext.getActiveNetworkType(),
                    applicationContext.getSimOperatorName(),
                    if (isSdkAtLeast23) getAudioDeviceTypes(
                        audioManager, AudioManager.GET_DEVICES_INPUTS
                    ) else emptyList(),
                    if (isSdkAtLeast23) getAudioDeviceTypes(
                        audioManager, AudioManager.GET_DEVICES_OUTPUTS
                    ) else emptyList(),
                    applicationContext.getDeviceInputLanguages().sorted(),
                    applicationContext.getOrientationString(),
                    applicationContext.getDeviceBatteryLevel(),
                    applicationContext.getDeviceBatteryState(),
                    getDeviceVolumePercent(audioManager)
                )
            )
        }.getOrElse {
            // The caught Throwable is passed on unchanged inside Failure.
            return Failure(it)
        }
    }
}
