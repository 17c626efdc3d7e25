package io.oblatec.internal.ad

/**
 * Receives web view events: Loaded, Failed and Clicked. Implementations must handle every case.
 */
internal interface AdEventHandler {
	/** Handles an ad view event. */
	fun handleEvent(event: WebViewEvent)
}
