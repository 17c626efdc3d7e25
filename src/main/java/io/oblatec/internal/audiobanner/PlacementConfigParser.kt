/*
 * Builds a PlacementConfig from four response headers and returns it as Success. It returns a
 * Failure holding the NumberFormatException when the reward amount or the button delay isn't a
 * number.
 */
package io.oblatec.internal.audiobanner

import io.oblatec.internal.placement.PlacementConfig
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import okhttp3.Headers

/** Reads a placement's config from the bid response headers; a malformed number fails the parse. */
internal class PlacementConfigParser {
    /**
     * An absent numeric header is not an error: it becomes 0 or 0f, while absent string headers
     * stay null.
     */
    fun parse(headers: Headers): Result<PlacementConfig, Throwable> = try {
        Success(
            PlacementConfig(
                rewardType = headers["X-Reward-Type"],
                rewardAmount = headers["X-Reward-Amount"]?.toInt() ?: 0,
                actionButtonType = headers["X-Action-Button-Type"],
                actionButtonDelayMillis = headers["X-Action-Button-Delay-Ms"]?.toFloat() ?: 0f,
            )
        )
    } catch (e: NumberFormatException) {
        Failure(e)
    }
}
