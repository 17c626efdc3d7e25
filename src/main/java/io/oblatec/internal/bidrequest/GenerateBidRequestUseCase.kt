/*
 * Builds a display banner's bid request on the IO dispatcher in two steps. First, BidRequestTask
 * produces the base audio request from the params. That result is then copied with the application
 * rebuilt to carry the mediation and adapter details, the placement's bid floor set to the floor
 * price, and the device rebuilt with the screen width, height and density. The inner task is built
 * from the same identity, consent, config and session managers that this use case receives.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.audio.headphones.HeadphoneStatus
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.identity.ConsentDataManager
import io.oblatec.internal.identity.SdkIdentifier
import io.oblatec.internal.metadata.ClientMetadata
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.usecase.CoroutineUseCase
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.domain.PlacementId
import kotlinx.coroutines.Dispatchers

/**
 * A display banner's bid request: the audio bid request of [BidRequestTask], with the screen size,
 * the mediation that loads the banner and its floor price.
 */
internal class GenerateBidRequestUseCase(
    sdkIdentifier: SdkIdentifier,
    consentDataManager: ConsentDataManager,
    configManager: ConfigManager,
    sessionManager: SessionManager,
) : CoroutineUseCase<GenerateBidRequestUseCase.Params, BidRequestData>(Dispatchers.IO) {
    private val bidRequestTask = BidRequestTask(sdkIdentifier, consentDataManager, configManager, sessionManager)

    override suspend fun execute(params: Params): Result<BidRequestData, Throwable> {
        // Latitude and longitude are handed over as lat and lon, and the retry delay and count are
        // both zero.
        val base = bidRequestTask.execute(
            BidRequestTask.Params(
                requestType = params.type,
                customTag = params.customTag,
                placementId = params.placementId,
                retryDelay = 0L,
                retryAmount = 0,
                headphoneStatus = params.headphoneStatus,
                lat = params.latitude,
                lon = params.longitude,
                clientMetadata = params.clientMetadata,
            )
        )
        // Anything other than Success is returned unchanged, so the caller sees the base step's
        // own error and no copy is made.
        if (base !is Success) return base
        val request = base.value
        return Success(
            request.copy(
                application = buildApplication(
                    bidRequestTask.sdkIdentifier, params.mediationName, params.mediationVersion, params.adapterVersion
                ),
                placement = request.placement.copy(bidFloor = params.floorPrice),
                device = buildDevice(
                    params.clientMetadata, params.headphoneStatus, params.screenWidth, params.screenHeight, params.screenDensity
                ),
            )
        )
    }

    /**
     * The type, tag, placement, headphone status, location and client metadata feed the base task.
     * The screen size and density, mediation and adapter details and floor price feed the copy.
     */
    data class Params(
        val type: AdUnit.RequestType,
        val customTag: String?,
        val placementId: PlacementId,
        val adDuration: Long,
        val exposureId: Int,
        val headphoneStatus: HeadphoneStatus,
        val longitude: Double,
        val latitude: Double,
        val clientMetadata: ClientMetadata,
        val screenWidth: Int,
        val screenHeight: Int,
        val screenDensity: Float,
        val mediationName: String?,
        val mediationVersion: String?,
        val adapterVersion: String?,
        val floorPrice: String?,
    )
}
