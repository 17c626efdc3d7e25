package io.oblatec.internal.appconfig

import android.media.AudioManager
import io.oblatec.internal.appkey.AppKeyHolder
import io.oblatec.internal.attributes.AttributeProvider
import io.oblatec.internal.c.a
import io.oblatec.internal.c.b
import io.oblatec.internal.c.c
import io.oblatec.internal.device.getDeviceVolumeStr
import io.oblatec.internal.device.transformNetworkErrors
import io.oblatec.internal.network.BaseUseCase
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.sdkinfo.SdkIdentifier
import io.oblatec.sdk.internal.data.AppConfig
import io.oblatec.sdk.internal.data.domain.ErrorType

/**
 * Requests the app config for the current app key and bundle id, sending device volume and
 * attributes with each call.
 */
internal class AppConfigFetcher(
  private val networkManager: NetworkManager,
  private val audioManager: AudioManager,
  private val sdkIdentifier: SdkIdentifier,
  private val appKeyHolder: AppKeyHolder,
  private val bundleId: String
) : BaseUseCase<AppConfigFetcher.Params, c<AppConfig, ErrorType>>() {

  /**
   * retryAmount goes into the request unchanged; this class makes one call per execute.
   */
  data class Params(
    val retryAmount: Int
  )

  override suspend fun execute(params: Params): c<AppConfig, ErrorType> {
    // Any exception from the request is wrapped as a failure and mapped to an error type below
    val result = try {
      // Values are read at call time, so each attempt sends the current volume and attributes.
      val response = networkManager.oblatecSDKApi.getAppConfig(
        appKey = appKeyHolder.appKey,
        bundleId = bundleId,
        attributeMap = AttributeProvider.instance.getAttributeMap(),
        deviceVolume = audioManager.getDeviceVolumeStr(),
        retryAmount = params.retryAmount,
        appVersion = sdkIdentifier.getAppVersion()
      )
      b(response)
    } catch (e: Exception) {
      a(e)
    }
    return wrapResult("AppConfig", result.transformNetworkErrors())
  }
}
