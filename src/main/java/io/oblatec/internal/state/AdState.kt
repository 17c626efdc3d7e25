/*
 * Holds a display banner's phase, which starts at Idle.
 */
package io.oblatec.internal.state

/** Where a display banner is in its life. */
data class AdState(val phase: Phase = Phase.Idle) {
    enum class Phase { Idle, Loading, Loaded, Showing, Destroyed }
}
