/*
 * Names the fixed screen spots for audio ads: nine for icons and two for banners.
 */
package io.oblatec.sdk

/** Where an audio ad's view sits on the screen. */
sealed interface AdPosition {
    enum class IconPosition : AdPosition {
        TopLeft, TopCenter, TopRight, CenterLeft, Centered, CenterRight, BottomLeft, BottomCenter, BottomRight
    }

    enum class BannerPosition : AdPosition {
        TopCenter, BottomCenter
    }
}
