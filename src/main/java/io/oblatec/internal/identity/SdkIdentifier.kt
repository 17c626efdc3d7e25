/*
 * Gathers the identifiers attached to ad requests: the SDK's own ID, persisted on first use, and
 * the app's package name and version.
 */
package io.oblatec.internal.identity

import android.content.Context
import java.util.UUID

/**
 * Identifiers sent with requests. The SDK's own ID is made once and kept in SharedPreferences. No
 * advertising ID service is available, so it is sent empty.
 */
class SdkIdentifier(context: Context) {
    private val appContext = context.applicationContext

    val advertiserIdentifier: String = ""

    val publisherUserID: String = ""

    val oblatecSDKIdentifier: String by lazy {
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The first read creates and stores a random UUID; later reads, in this process or later
        // ones, return the stored value.
        prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
    }

    /** The app's package name, its application ID. */
    val bundleId: String = appContext.packageName

    val appVersion: String by lazy {
        // A failed lookup or a missing version name gives an empty string.
        runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName }.getOrNull().orEmpty()
    }

    private companion object {
        const val PREFS = "io.oblatec.sdk"
        const val KEY_ID = "oblatec_sdk_id"
    }
}
