/*
 * Outcomes a banner WebView reports: a failed load with its error code, a successful load, or a
 * click with an optional URL and tracking data.
 */
package io.oblatec.internal.ad

import io.oblatec.internal.trackingdata.TrackingData
import io.oblatec.internal.webview.DisplayBannerWebView

internal sealed class WebViewEvent {
    data class Failed(val webView: DisplayBannerWebView, val errorCode: Int) : WebViewEvent()
    data class Loaded(val webView: DisplayBannerWebView) : WebViewEvent()
    data class Clicked(val url: String?, val trackingData: TrackingData? = null) : WebViewEvent()
}
