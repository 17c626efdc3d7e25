package io.oblatec.sdk

import io.oblatec.internal.bidrequest.BidRequestTask
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.result.Failure
import io.oblatec.sdk.internal.data.BidRequestData
import kotlin.jvm.internal.Ref

/**
 * Loads bid request data for an ad unit.
 */
internal class RequestDataLoader(
    private val adUnit: AdUnit,
    private val requestType: AdUnit.RequestType,
    private val latitudeRef: Ref.DoubleRef,
    private val longitudeRef: Ref.DoubleRef,
) {
    /** Generates client metadata and bid request data for [adUnit]. */
    suspend operator fun invoke(): Result<BidRequestData, Throwable> {
        // Bid request data is built only when client metadata succeeds, because the metadata value
        // goes into the params.
        return when (
            val clientMetadata =
                adUnit.generateClientMetadataUseCase()
        ) {
            is Success -> {
                // Latitude and longitude are read from the refs at call time, so values set
                // after construction are used.
                val params = BidRequestTask.Params(
                    requestType = requestType,
                    customTag = adUnit.customTag,
                    placementId = adUnit.placementId,
                    retryDelay = adUnit.retryDelay,
                    retryAmount = adUnit.retryAmount,
                    headphoneStatus = adUnit.oblatecAudioManager.headphoneStatus,
                    lat = latitudeRef.element,
                    lon = longitudeRef.element,
                    clientMetadata = clientMetadata.value,
                )

                adUnit.generateBidRequestDataUseCase(params)
            }

            is Failure -> {
                // A metadata failure is returned unchanged and no bid request is generated.
                clientMetadata
            }
        }
    }
}
