/*
 * A JavaScript-enabled WebView sized from the config, which reports its page events to a single
 * handler set by the banner. The showsAd flag links loadAd and clear, so only pages loaded as ads
 * report Loaded.
 */
package io.oblatec.internal.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.oblatec.internal.displaybanner.DisplayBannerConfig
import io.oblatec.internal.webview.DisplayBannerWebView

/**
 * Loads the ad markup and reports: Loaded when the page has finished, Failed on a main-frame error,
 * Clicked when the ad navigates (the navigation itself is left to the banner).
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class DisplayBannerWebViewImpl(
    activity: Activity,
    displayBannerConfig: DisplayBannerConfig,
) : WebView(activity), DisplayBannerWebView {
    override val view: View get() = this
    private var handler: (WebViewEvent) -> Unit = {}
    private var showsAd = false

    init {
        // The config size in dp is converted to pixels, truncated by toInt. For example, 320 by 50
        // dp at density 2.0 gives 640 by 100 pixels.
        val density = activity.resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams(
            (displayBannerConfig.widthDp * density).toInt(),
            (displayBannerConfig.heightDp * density).toInt(),
        )
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Without this check, the about:blank page loaded by clear() would be reported as
                // a rendered ad.
                if (showsAd) handler(WebViewEvent.Loaded(this@DisplayBannerWebViewImpl))
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors for subresources are ignored. Only a main-frame error fails the render.
                if (request.isForMainFrame) handler(WebViewEvent.Failed(this@DisplayBannerWebViewImpl, error.errorCode))
            }

            @Deprecated("Kept for the platform versions that call only this one")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                handler(WebViewEvent.Clicked(url))
                // Returning true cancels the navigation, so the page stays as it is.
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                handler(WebViewEvent.Clicked(request.url.toString()))
                return true
            }
        }
    }

    override fun setEventHandler(handler: (WebViewEvent) -> Unit) {
        this.handler = handler
    }

    override fun loadAd(adm: String) {
        showsAd = true
        // The markup loads with a null base URL, as HTML in UTF-8.
        loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null)
    }

    override fun clear() {
        // Cleared before about:blank loads, so that page's onPageFinished is dropped.
        showsAd = false
        loadUrl("about:blank")
    }
}
