/*
 * Prepares Open Measurement sessions for banners: the app's asset gives the partner name and the
 * verification script URLs, and the factory activates the library and opens a session on the ad
 * view. Every step falls back instead of throwing: a missing asset gives an empty object, bad JSON
 * gives no scripts or the default partner, and any exception during session creation gives null.
 */
package io.oblatec.internal.omsdk

import android.content.Context
import android.view.View
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.util.OmSdkWrapper
import io.oblatec.stubs.openmeasurement.OpenMeasurement
import org.json.JSONObject

/**
 * The measurement resources the app ships: the asset [ASSET] holds JSON such as
 * `{"partner": "…", "scripts": ["https://…/verify.js"]}`. Without it, none.
 */
internal interface VerificationScriptResourceProvider {
    fun getResource(): String

    class Default(private val context: Context) : VerificationScriptResourceProvider {
        override fun getResource(): String =
            runCatching { context.assets.open(ASSET).bufferedReader().use { it.readText() } }.getOrDefault("{}")
    }

    companion object {
        const val ASSET = "oblatec_om_verification.json"
    }
}

/** Reads the verification script URLs from the resource JSON; malformed JSON gives none. */
internal interface JsonParser {
    fun parseScripts(json: String): List<String>

    class Default(private val logger: Logger) : JsonParser {
        override fun parseScripts(json: String): List<String> = try {
            val scripts = JSONObject(json).optJSONArray("scripts")
            // A missing "scripts" array gives an empty list; the !! runs only when the length is
            // positive, which means the array is present.
            List(scripts?.length() ?: 0) { scripts!!.getString(it) }
        } catch (e: Exception) {
            logger.w(e, "Malformed Open Measurement resources")
            emptyList()
        }
    }
}

data class Partner(val name: String, val version: String)

/** The partner the sessions are opened for: the resource's "partner", else the SDK itself. */
internal interface PartnerProvider {
    fun getPartner(): Partner

    class Default(
        private val verificationScriptResourceProvider: VerificationScriptResourceProvider,
        private val logger: Logger,
    ) : PartnerProvider {
        override fun getPartner(): Partner {
            // The asset is read again on each call, and a parse failure is logged before the
            // fallback.
            val name = runCatching { JSONObject(verificationScriptResourceProvider.getResource()).optString("partner") }
                .onFailure { logger.w(it, "Malformed Open Measurement resources") }
                .getOrNull()
            // An empty or missing name falls back to the SDK's own name; the version is fixed.
            return Partner(name?.takeIf { it.isNotEmpty() } ?: "Oblatec", "1.5.2")
        }
    }
}

/** Opens a measurement session for a banner's view. */
internal interface DisplayOmSdkFactory {
    fun createSession(adView: View): OpenMeasurement.Session?

    class Default(
        private val logger: Logger,
        private val omSdk: OmSdkWrapper,
        private val verificationScriptResourceProvider: VerificationScriptResourceProvider,
        private val partnerProvider: PartnerProvider,
        private val jsonParser: JsonParser,
    ) : DisplayOmSdkFactory {
        // Activation runs before every session, and the resource is read twice: once for the
        // partner and once for the scripts.
        override fun createSession(adView: View): OpenMeasurement.Session? = try {
            omSdk.activate(adView.context)
            val partner = partnerProvider.getPartner()
            val scripts = jsonParser.parseScripts(verificationScriptResourceProvider.getResource())
            omSdk.createSession(partner.name, partner.version, scripts, adView)
        } catch (e: Exception) {
            logger.w(e, "Open Measurement session not created")
            null
        }
    }
}
