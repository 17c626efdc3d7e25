package io.oblatec.sdk

import io.oblatec.internal.banner.RootViewChecker

/**
 * Forwards coverage changes to the ad unit when it should process them.
 */
internal class CoverageStatusCollector(private val adUnit: AdUnit) {
    /** Converts root-view coverage into the boolean used by the ad unit. */
    suspend operator fun invoke(coverageStatus: RootViewChecker.CoverageStatus) {
        // Any status other than Covered is treated as uncovered.
        val isCovered = coverageStatus is RootViewChecker.CoverageStatus.Covered
        // While shouldProcessCoverage is false, statuses are dropped, not queued.
        if (adUnit.shouldProcessCoverage()) {
            adUnit.processCoverageStatus(isCovered)
        }
    }
}
