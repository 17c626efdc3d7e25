/*
 * Keeps the three colours of an audio ad and pushes them to the attached view whenever one changes
 * or a new view is attached. A colour set before any view exists is therefore applied when the
 * view arrives.
 */
package io.oblatec.internal.banner

import android.graphics.Color
import io.oblatec.internal.logging.Logger

/** The colours of an audio ad's views; a malformed colour string is logged and ignored. */
class VisualizationManager internal constructor() {
    internal var backgroundColor = Color.DKGRAY
        private set
    internal var animationColor = Color.rgb(0x4C, 0xAF, 0x50)
        private set
    internal var progressBarColor = Color.WHITE
        private set
    /**
     * Assigning a view applies the current colours at once. Assigning null detaches it, and later
     * colour changes are then only stored.
     */
    internal var adView: AdViewBase<*>? = null
        set(value) {
            field = value
            apply()
        }

    fun setAudioOnlyBackgroundColor(hexColor: String) {
        parse(hexColor)?.let { backgroundColor = it; apply() }
    }

    fun setAudioOnlyAnimationColor(hexColor: String) {
        parse(hexColor)?.let { animationColor = it; apply() }
    }

    fun setProgressBarColor(hexColor: String) {
        parse(hexColor)?.let { progressBarColor = it; apply() }
    }

    private fun parse(hexColor: String): Int? = try {
        Color.parseColor(hexColor)
    } catch (e: RuntimeException) {
        Logger.instance.w("Ignored malformed colour \"$hexColor\"")
        null
    }

    private fun apply() {
        adView?.setColors(backgroundColor, animationColor, progressBarColor)
    }
}
