/*
 * Declares the banner's web view: its view, an event handler, and calls to load markup, clear and
 * destroy.
 */
package io.oblatec.internal.webview

import android.view.View
import io.oblatec.internal.ad.WebViewEvent

/** The web view that renders a display banner's markup and reports what happens in it. */
internal interface DisplayBannerWebView {
    val view: View

    fun setEventHandler(handler: (WebViewEvent) -> Unit)

    fun loadAd(adm: String)

    fun clear()

    fun destroy()
}
