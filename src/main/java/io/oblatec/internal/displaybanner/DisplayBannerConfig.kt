/*
 * Supplies a display banner's settings; the default reads the time to live from the global config
 * on every call rather than once.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.config.ConfigManager

/** Display banner settings: the ad's time to live comes from the app config; the size is 320x50 dp. */
internal interface DisplayBannerConfig {
    fun getTTL(): Long
    val widthDp: Int
    val heightDp: Int

    class Default(private val configManager: ConfigManager) : DisplayBannerConfig {
        override fun getTTL(): Long = configManager.getGlobalConfig().displayBannerTtlMillis
        override val widthDp: Int = 320
        override val heightDp: Int = 50
    }
}
