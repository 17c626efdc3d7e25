package io.oblatec.internal.trackingdata

/** The tracking payload that goes with a web view event. */
internal data class TrackingData(val payload: String)
