package io.oblatec.sdk.callbackData

/** Data passed to DisplayListener.onLoad. */
data class AdData(val placementID: String, val sessionID: String, val country: String)

/** Data passed to DisplayListener.onImpression. */
data class ImpressionData(val placementID: String, val sessionID: String, val country: String, val customTag: String?)
