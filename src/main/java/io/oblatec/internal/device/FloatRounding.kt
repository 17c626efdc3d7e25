/*
 * Rounds floats to N decimal places: scale by 10^N, round to Int, divide back.
 */
package io.oblatec.internal.device

import kotlin.math.pow
import kotlin.math.roundToInt

fun Float.round(placesAfterDot: Int): Float {
    val scale = 10.0.pow(placesAfterDot).toFloat()
    return (this * scale).roundToInt() / scale
}

fun Float.roundTwo(): Float {
    return this.round(2)
}
