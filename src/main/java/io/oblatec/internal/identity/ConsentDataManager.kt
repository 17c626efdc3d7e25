/*
 * Reads the consent string a consent tool stored on the device and pairs it with its source, or
 * gives null when none is stored.
 */
package io.oblatec.internal.identity

import android.content.Context
import io.oblatec.sdk.consent.ConsentStringSource

data class GeneralConsentData(val generalConsentPayload: String, val source: ConsentStringSource)

/** Reads the IAB TCF consent string that the device's CMP keeps in the default SharedPreferences. */
class ConsentDataManager(context: Context) {
    private val appContext = context.applicationContext

    fun getGeneralConsentData(): GeneralConsentData? {
        val prefs = appContext.getSharedPreferences(appContext.packageName + "_preferences", Context.MODE_PRIVATE)
        // A missing string and an empty string both count as no consent data, so callers get null.
        val consent = prefs.getString("IABTCF_TCString", null)?.takeIf { it.isNotEmpty() } ?: return null
        return GeneralConsentData(consent, ConsentStringSource.Device)
    }
}
