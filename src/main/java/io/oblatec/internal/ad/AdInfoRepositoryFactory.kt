/*
 * Builds repositories from dependencies held by the factory. Each create call returns a new
 * DefaultAdInfoRepository with its own empty cache and no adapter information. The use cases,
 * parser, banner config and metrics provider are shared by every repository this factory creates.
 */
package io.oblatec.internal.ad

import io.oblatec.internal.audiobanner.PlacementConfigParser
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.displaybanner.DisplayBannerConfig
import io.oblatec.internal.metadata.GenerateClientMetadataUseCase

/** Factory for creating instances of [AdInfoRepository]. */
internal interface AdInfoRepositoryFactory {

	/** Creates a new instance of [AdInfoRepository]. */
	fun create(): AdInfoRepository

	/** Default implementation of [AdInfoRepositoryFactory]. */
	class DefaultAdInfoRepositoryFactory constructor(
		private val generateClientMetadataUseCase: GenerateClientMetadataUseCase,
		private val generateBidRequestUseCase: GenerateBidRequestUseCase,
		private val makeBidRequestUseCase: MakeBidRequestUseCase,
		private val placementConfigParser: PlacementConfigParser,
		private val displayBannerConfig: DisplayBannerConfig,
		private val displayMetricsProvider: DisplayMetricsProvider
	) : AdInfoRepositoryFactory {
		override fun create(): AdInfoRepository {
			// Arguments go in positionally, in the repository's constructor order; each has a
			// distinct type, so a reordering fails to compile.
			return AdInfoRepository.DefaultAdInfoRepository(
				generateClientMetadataUseCase, generateBidRequestUseCase, makeBidRequestUseCase, placementConfigParser, displayBannerConfig, displayMetricsProvider
			)
		}
	}
}
