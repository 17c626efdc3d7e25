/*
 * Sends one bid request through the SDK API with the app key, bundle id and retry count, and turns
 * the HTTP response into a BidResponse or a failure. An exception thrown while calling or reading,
 * an unsuccessful status and an empty answer all end as Failure. The result then passes through
 * transformNetworkErrors and wrapResult before it is returned.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.appkey.AppKeyHolder
import io.oblatec.internal.device.transformNetworkErrors
import io.oblatec.internal.network.BaseUseCase
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.domain.ErrorType
import io.oblatec.sdk.internal.data.domain.PlacementId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import retrofit2.HttpException

/** Posts a bid request with the app key; the answer is the ad's VAST text and the response headers. */
internal class MakeBidRequestUseCase(
    private val networkManager: NetworkManager,
    private val appKeyProvider: AppKeyHolder,
    private val bundleId: String,
) : BaseUseCase<MakeBidRequestUseCase.Params, Result<MakeBidRequestUseCase.BidResponse, ErrorType>>() {

    data class Params(val bidRequestData: BidRequestData, val placementId: PlacementId, val retryAmount: Int)

    data class BidResponse(val vast: String, val headers: Headers)

    override suspend fun execute(params: Params): Result<BidResponse, ErrorType> {
        val result: Result<BidResponse, Throwable> = try {
            val response = networkManager.oblatecSDKApi.getBid(
                appKey = appKeyProvider.appKey,
                bundleId = bundleId,
                retryAmount = params.retryAmount,
                bidRequest = params.bidRequestData,
            )
            // The body is taken before the status checks, but its text is read only on success, on
            // the IO dispatcher, because string() consumes the stream.
            val body = response.body()
            when {
                // This is checked first, so an error status becomes ServerError in
                // transformNetworkErrors even when a body is present.
                !response.isSuccessful -> Failure(HttpException(response))
                // No content: the server has no ad for this placement.
                response.code() == 204 || body == null -> Failure(ErrorType.NoFill())
                else -> Success(BidResponse(withContext(Dispatchers.IO) { body.string() }, response.headers()))
            }
        } catch (e: Exception) {
            Failure(e)
        }
        return wrapResult("Bid for placement ${params.placementId.value}", result.transformNetworkErrors())
    }
}
