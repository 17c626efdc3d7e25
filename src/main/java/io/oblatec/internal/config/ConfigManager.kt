/*
 * Holds one AppConfig, which is the default until it is replaced. Because the field is volatile, a
 * config set on one thread is seen by readers on other threads.
 */
package io.oblatec.internal.config

import io.oblatec.sdk.internal.data.AppConfig

/** Holds the app config the server sent at start. */
class ConfigManager {
    @Volatile
    private var appConfig = AppConfig()

    fun setAppConfig(config: AppConfig) {
        appConfig = config
    }

    fun getGlobalConfig(): AppConfig = appConfig

    fun getCountry(): String = appConfig.country
}
