package io.oblatec.sdk

import io.oblatec.sdk.internal.ad.AdUnitBase
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Starts root-view coverage observation and delegates every distinct emission to [CoverageStatusCollector].
 */
internal class RootViewCheckerRunner(
    private val adUnitBase: AdUnitBase<*>,
    private val adUnit: AdUnit,
) {
    /** Collects distinct coverage changes from the root view checker, if there is one. */
    suspend operator fun invoke() {
        // With no checker this returns at once; collectLatest cancels an unfinished handler when a
        // newer distinct status arrives.
        adUnitBase.rootViewChecker
            ?.coverageStatusStateFlow
            ?.distinctUntilChanged()
            ?.collectLatest { coverageStatus -> CoverageStatusCollector(adUnit)(coverageStatus) }
    }
}
