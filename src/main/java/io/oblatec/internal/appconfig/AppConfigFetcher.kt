/*
 * Fetches the app configuration from the SDK's remote API as a use case, building one request from
 * the stored app key, bundle id, current attributes, device volume, retry count and app version.
 * The response, or any thrown exception, becomes a Result that has its network errors transformed
 * and is then handed to wrapResult under the label "AppConfig".
 */
package io.oblatec.internal.appconfig

import android.media.AudioManager
import io.oblatec.internal.appkey.AppKeyHolder
import io.oblatec.internal.config.AttributeProvider
import io.oblatec.internal.device.getDeviceVolumeStr
import io.oblatec.internal.device.transformNetworkErrors
import io.oblatec.internal.network.BaseUseCase
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.identity.SdkIdentifier
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.sdk.internal.data.AppConfig
import io.oblatec.sdk.internal.data.domain.ErrorType

internal class AppConfigFetcher(
  private val networkManager: NetworkManager,
  private val audioManager: AudioManager,
  private val sdkIdentifier: SdkIdentifier,
  private val appKeyHolder: AppKeyHolder,
  private val bundleId: String
) : BaseUseCase<AppConfigFetcher.Params, Result<AppConfig, ErrorType>>() {

  /**
   * The retry count is passed through unchanged as a request parameter.
   */
  data class Params(
    val retryAmount: Int
  )

  override suspend fun execute(params: Params): Result<AppConfig, ErrorType> {
    // Any exception from the request is wrapped as a failure and mapped to an error type below
    val result = try {
      // The app key and attributes are read when execute runs, not when the fetcher is built.
      val response = networkManager.oblatecSDKApi.getAppConfig(
        appKey = appKeyHolder.appKey,
        bundleId = bundleId,
        attributeMap = AttributeProvider.getAll().associate { it.key to it.value },
        deviceVolume = audioManager.getDeviceVolumeStr(),
        retryAmount = params.retryAmount,
        appVersion = sdkIdentifier.appVersion
      )
      Success(response)
    } catch (e: Exception) {
      Failure(e)
    }
    return wrapResult("AppConfig", result.transformNetworkErrors())
  }
}
