package io.oblatec.internal.device

import io.oblatec.sdk.AdPosition

/** Padding to keep clear on each side; excluded insets already lie outside the parent. */
data class SafeInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val excludedLeft: Int = 0,
    val excludedRight: Int = 0,
)

/** The corner a dropped icon snaps to, with its distance from that corner's edges. */
data class IconDropPosition(val adPosition: AdPosition.IconPosition, val marginX: Int, val marginY: Int)
