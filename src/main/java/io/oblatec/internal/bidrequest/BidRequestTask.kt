/*
 * Assembles the bid request payload for an ad placement from per-call parameters plus identity,
 * consent, config, session and attribute data. execute builds geo, volume and regulations inline,
 * delegates the other sections to the package builders, and wraps the result in Success.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.usecase.CoroutineUseCase
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.metadata.ClientMetadata
import io.oblatec.internal.audio.headphones.HeadphoneStatus
import io.oblatec.internal.config.AttributeProvider
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.identity.ConsentDataManager
import io.oblatec.internal.identity.SdkIdentifier
import io.oblatec.internal.session.SessionManager
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.Geo
import io.oblatec.sdk.internal.data.Placement
import io.oblatec.sdk.internal.data.Regulations
import io.oblatec.sdk.internal.data.Volume
import io.oblatec.sdk.internal.data.domain.PlacementId
import kotlinx.coroutines.Dispatchers

/**
 * Dispatchers.IO is handed to the base use case; the injected managers are queried on every
 * execute call, not cached.
 */
internal class BidRequestTask(
    val sdkIdentifier: SdkIdentifier,
    val consentDataManager: ConsentDataManager,
    val configManager: ConfigManager,
    val sessionManager: SessionManager
) : CoroutineUseCase<BidRequestTask.Params, BidRequestData>(Dispatchers.IO) {
    override suspend fun execute(params: Params): Result<BidRequestData, Throwable> {
        val geo = Geo(configManager.getCountry(), params.lat, params.lon)
        val volume = Volume(deviceVolume = params.clientMetadata.deviceVolumeLevel)
        // If no general consent data is stored, the regulations part carries an empty payload
        // instead of failing.
        val regulations = Regulations(consentDataManager.getGeneralConsentData()?.generalConsentPayload ?: "")
        // Attributes are keyed by their key; with duplicate keys, associateBy keeps the later
        // value, so the last one wins.
        val map = AttributeProvider.getAll().associateBy({ it.key }, { it.value })
        // The placement id is parsed as an integer with 0 as fallback, so "42" gives 42 while
        // "abc" or an out-of-range number gives 0. A null custom tag becomes an empty string, and
        // the device's screen fields stay at their null defaults.
        return Success(
            BidRequestData(
                user = buildUser(sdkIdentifier),
                request = buildRequest(
                    sessionManager.getSessionID(),
                    params.requestType,
                    params.retryAmount,
                    params.retryDelay
                ),
                application = buildApplication(sdkIdentifier),
                placement = Placement(params.placementId.value.toIntOrNull() ?: 0, params.customTag.orEmpty()),
                device = buildDevice(
                    clientMetadata = params.clientMetadata,
                    headphoneStatus = params.headphoneStatus
                ),
                geo = geo,
                volume = volume,
                regulations = regulations,
                parentalControl = map
            )
        )
    }

    data class Params(
        val requestType: AdUnit.RequestType,
        val customTag: String?,
        val placementId: PlacementId,
        val retryDelay: Long,
        val retryAmount: Int,
        val headphoneStatus: HeadphoneStatus,
        val lat: Double,
        val lon: Double,
        val clientMetadata: ClientMetadata
    )
}
