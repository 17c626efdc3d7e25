/*
 * Creates the WebView that renders a display banner for a given activity.
 */
package io.oblatec.internal.ad

import android.app.Activity
import io.oblatec.internal.displaybanner.DisplayBannerConfig
import io.oblatec.internal.webview.DisplayBannerWebView

internal interface DisplayBannerViewFactory {
    fun create(activity: Activity): DisplayBannerWebView

    class Default(
        private val displayBannerConfig: DisplayBannerConfig
    ) : DisplayBannerViewFactory {
        /**
         * Each call builds a new DisplayBannerWebViewImpl bound to the activity and sharing this
         * factory's config.
         */
        override fun create(activity: Activity): DisplayBannerWebView {
            return DisplayBannerWebViewImpl(
                activity,
                displayBannerConfig = displayBannerConfig
            )
        }
    }
}
