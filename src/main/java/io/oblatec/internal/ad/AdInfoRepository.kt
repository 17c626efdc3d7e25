/*
 * Fetches one display banner ad through a chain of steps: client metadata, then a bid request
 * built from screen metrics and any adapter information, then the bid call itself. Each when block
 * passes an earlier Failure straight through, so the first failing step decides the result.
 * Metadata and bid-request-generation failures become UnknownError, while a bid-call failure keeps
 * its own error. A successful response's VAST is wrapped in a timestamped CachedAdInfo held in an
 * atomic reference, which the validity checks and getAdInfo read. Adapter information affects only
 * loads started after setAdapterInformation.
 */
package io.oblatec.internal.ad

import android.os.SystemClock
import io.oblatec.internal.adapter.AdapterInformation
import io.oblatec.internal.audiobanner.PlacementConfigParser
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.displaybanner.DisplayBannerConfig
import io.oblatec.internal.audio.headphones.HeadphoneStatus
import io.oblatec.internal.metadata.GenerateClientMetadataUseCase
import io.oblatec.internal.placement.PlacementConfigRegistry
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.AdInfo
import io.oblatec.sdk.internal.data.domain.ErrorType
import io.oblatec.sdk.internal.data.domain.PlacementId
import java.util.concurrent.atomic.AtomicReference

/** Loads and caches Display Banner ad info. */
internal interface AdInfoRepository {

	/**
	 * The timestamp defaults to SystemClock.elapsedRealtime() at construction, a monotonic clock
	 * that wall-clock changes do not move, so isCacheValid measures age from it.
	 */
	data class CachedAdInfo(
		val adInfo: AdInfo,
		val timestamp: Long = SystemClock.elapsedRealtime(),
	)

	/** Loads ad info for the given placement and caches it. */
	suspend fun loadAdInfo(
		placementID: String, customTag: String? = null
	): Result<CachedAdInfo, ErrorType>

	/** Returns the last loaded AdInfo. */
	fun getAdInfo(): CachedAdInfo?

	/** Removes cached ad info */
	suspend fun removeAdInfo()

	/** Check if cached ad info is still valid. */
	fun isCacheValid(): Boolean

	/** Check if data needed to render an ad is valid. */
	fun isPayloadValid(): Boolean

	/** Sets adapter information used during [loadAdInfo] call. */
	fun setAdapterInformation(info: AdapterInformation)

	/** Default implementation of [AdInfoRepository]. */
	class DefaultAdInfoRepository constructor(
		private val generateClientMetadataUseCase: GenerateClientMetadataUseCase,
		private val generateBidRequestUseCase: GenerateBidRequestUseCase,
		private val makeBidRequestUseCase: MakeBidRequestUseCase,
		private val placementConfigParser: PlacementConfigParser,
		private val displayBannerConfig: DisplayBannerConfig,
		private val displayMetricsProvider: DisplayMetricsProvider
	) : AdInfoRepository {
		// Holds only the latest successful load; a failed load leaves the earlier entry in place,
		// and only removeAdInfo sets it back to null.
		private val adInfoRef = AtomicReference<CachedAdInfo?>(null)

		// Read once at the start of each loadAdInfo call; while null, the mediation name and
		// versions and the floor price are all sent as null.
		private val adapterInformationRef = AtomicReference<AdapterInformation?>(null)

		override fun setAdapterInformation(info: AdapterInformation) {
			adapterInformationRef.set(info)
		}

		override suspend fun loadAdInfo(
			placementID: String,
			customTag: String?
		): Result<CachedAdInfo, ErrorType> {
			val adapterInformation = adapterInformationRef.get()

			val displayMetrics = displayMetricsProvider.getDisplayMetrics()
			val screenWidth = displayMetrics.widthPixels
			val screenHeight = displayMetrics.heightPixels
			val screenDensity = displayMetrics.density
			val metadataResult = generateClientMetadataUseCase()

			// Duration, exposure id and coordinates are sent as zero and headphones as
			// disconnected; only the tag, placement, metadata, screen metrics and adapter fields
			// vary between calls.
			val bidRequestResult = when (metadataResult) {
				is Success -> generateBidRequestUseCase(
					GenerateBidRequestUseCase.Params(
						type = AdUnit.RequestType.STANDARD,
						customTag,
						placementId = PlacementId(placementID),
						adDuration = 0L,
						exposureId = 0,
						headphoneStatus = HeadphoneStatus.DISCONNECTED,
						longitude = 0.0,
						latitude = 0.0,
						clientMetadata = metadataResult.value,
						screenWidth = screenWidth,
						screenHeight = screenHeight,
						screenDensity = screenDensity,
						mediationName = adapterInformation?.mediationName,
						mediationVersion = adapterInformation?.mediationVersion,
						adapterVersion = adapterInformation?.adapterVersion,
						floorPrice = adapterInformation?.floorPrice,
					)
				)

				is Failure -> metadataResult
			}

			// Errors from metadata or bid request generation are reported as unknown errors
			val adRequestResult = when (bidRequestResult) {
				is Success -> bidRequestResult
				is Failure -> Failure(ErrorType.UnknownError())
			}

			// Reached only with a generated request; an earlier failure, already turned into
			// UnknownError, passes through unchanged.
			val bidResponseResult = when (adRequestResult) {
				is Success -> makeBidRequestUseCase(
					MakeBidRequestUseCase.Params(adRequestResult.value, PlacementId(placementID), 0)
				)

				is Failure -> adRequestResult
			}

			return when (bidResponseResult) {
				is Success -> {
					val bidResponse = bidResponseResult.value
					val cachedAdInfo = CachedAdInfo(
						adInfo = AdInfo(bidResponse.vast)
					)
					// The cache is replaced before the headers are parsed, so a parse failure
					// neither fails the load nor undoes the new entry.
					adInfoRef.set(cachedAdInfo)
					val placementConfigResult = placementConfigParser.parse(bidResponse.headers)
					// Placement config is registered under this placement id only when parsing
					// succeeds; otherwise the registry is left as it was.
					if (placementConfigResult is Success) {
						PlacementConfigRegistry.addPlacementConfig(PlacementId(placementID), placementConfigResult.value)
					}
					Success(cachedAdInfo)
				}

				is Failure -> Failure(bidResponseResult.error)
			}
		}

		override fun getAdInfo(): CachedAdInfo? {
			return adInfoRef.get()
		}

		override suspend fun removeAdInfo() {
			adInfoRef.set(null)
		}

		override fun isCacheValid(): Boolean {
			// The comparison is strict: if getTTL returns 30000, an entry stored 29999 ms ago is
			// valid and one stored 30000 ms ago is not; no entry gives false.
			return adInfoRef.get()?.let { cachedAdInfo ->
				SystemClock.elapsedRealtime() - cachedAdInfo.timestamp < displayBannerConfig.getTTL()
			} ?: false
		}

		override fun isPayloadValid(): Boolean {
			// Age is not checked here, so an expired entry with a non-empty tracking payload and
			// adm still passes; see isCacheValid for age.
			val adInfo = adInfoRef.get()?.adInfo ?: return false

			if (adInfo.trackingEventPayload.isEmpty()) {
				return false
			}
			if (adInfo.adm.isEmpty()) {
				return false
			}

			return true
		}
	}
}
