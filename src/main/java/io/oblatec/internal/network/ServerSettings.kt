/*
 * Builds the server URLs, read on every access so a changed system property takes effect.
 */
package io.oblatec.internal.network

/**
 * Where the SDK finds its ad server. The system property [PROPERTY] points it elsewhere, such as a
 * stand-in server on this machine.
 */
object ServerSettings {
    const val PROPERTY = "oblatec.server.url"
    private const val PRODUCTION_URL = "https://sdk.oblatec.io/"

    /**
     * A trailing slash is added when missing, so the relative paths join correctly.
     */
    val baseUrl: String get() = System.getProperty(PROPERTY, PRODUCTION_URL).let { if (it.endsWith("/")) it else "$it/" }
    val appConfigUrl: String get() = baseUrl + "v1/config"
    val bidUrl: String get() = baseUrl + "v1/bid"
}
