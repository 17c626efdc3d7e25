/*
 * Gives the current wall-clock time, read fresh on every access.
 */
package io.oblatec.internal.device

/** The device's wall-clock time, in epoch milliseconds. */
object TimeProvider {
    val deviceTime: Long get() = System.currentTimeMillis()
}
