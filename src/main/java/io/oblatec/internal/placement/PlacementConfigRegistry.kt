/*
 * Shares the latest server-sent config of each placement across the SDK; a concurrent map lets
 * loads and shows reach it from different threads, and a new config replaces the old one.
 */
package io.oblatec.internal.placement

import io.oblatec.sdk.internal.data.domain.PlacementId
import java.util.concurrent.ConcurrentHashMap

/** A placement's settings sent by the server with its bid: reward and action button. */
internal data class PlacementConfig(
    val rewardType: String?,
    val rewardAmount: Int,
    val actionButtonType: String?,
    val actionButtonDelayMillis: Float,
)

/** The latest config of each placement. */
internal object PlacementConfigRegistry {
    private val configs = ConcurrentHashMap<PlacementId, PlacementConfig>()

    fun addPlacementConfig(placementId: PlacementId, config: PlacementConfig) {
        configs[placementId] = config
    }

    fun getPlacementConfig(placementId: PlacementId): PlacementConfig? = configs[placementId]
}
