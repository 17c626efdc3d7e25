/*
 * Makes the ad mark view visible with alpha 1 when the web view loads, hides it with alpha 0 when
 * loading fails, and leaves it unchanged on clicks.
 */
package io.oblatec.internal.ad

import io.oblatec.internal.view.AdMarkView

internal class AdMarkVisibilityListener(
	private val adMarkView: AdMarkView
) : AdEventHandler {
	override fun handleEvent(event: WebViewEvent) {
		when (event) {
			is WebViewEvent.Loaded -> {
				adMarkView.setAlpha(1f)
			}

			is WebViewEvent.Failed -> {
				adMarkView.setAlpha(0f)
			}

			is WebViewEvent.Clicked -> {}
		}
	}
}
