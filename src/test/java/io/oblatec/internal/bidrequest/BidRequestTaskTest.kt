/*
 * Checks how BidRequestTask turns its parameters, stored consent, app config and client metadata
 * into bid request data. A numeric placement id is parsed to a number, while a non-numeric one
 * becomes 0 and a null tag becomes an empty string.
 */
package io.oblatec.internal.bidrequest

import android.content.Context
import io.oblatec.internal.audio.headphones.HeadphoneStatus
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.identity.ConsentDataManager
import io.oblatec.internal.identity.SdkIdentifier
import io.oblatec.internal.metadata.ClientMetadata
import io.oblatec.internal.result.Success
import io.oblatec.internal.session.SessionManager
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.AppConfig
import io.oblatec.sdk.internal.data.domain.PlacementId
import io.oblatec.sdk.internal.util.OblatecSDKNetworkType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidRequestTaskTest {
    @Test
    fun buildsTheBidRequestFromClientMetadata() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Writes the IAB TCF consent string into default shared preferences; commit is
        // synchronous, so the value is stored before the task runs.
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .edit().putString("IABTCF_TCString", "CONSENT").commit()
        val task = BidRequestTask(
            SdkIdentifier(context), ConsentDataManager(context),
            ConfigManager().apply { setAppConfig(AppConfig(country = "DE")) }, SessionManager(),
        )
        val metadata = ClientMetadata(
            "maker", "model", "15", "de-DE", OblatecSDKNetworkType.WIFI, null, listOf("15"), listOf("3"),
            listOf("de", "en"), "portrait", 80, "charging", 55.5f,
        )
        // Every call uses the same metadata and parameters and changes only the placement and tag;
        // the cast fails the test if the task does not return Success.
        suspend fun request(placement: String, tag: String?) = (task(
            BidRequestTask.Params(
                AdUnit.RequestType.STANDARD, tag, PlacementId(placement), 30, 2, HeadphoneStatus.CONNECTED, 1.5, 2.5, metadata
            )
        ) as Success).value

        val numeric = request("42", "level-3")
        assertEquals(42, numeric.placement.id)
        assertEquals("level-3", numeric.placement.customTag)
        assertEquals("standard", numeric.request.type)
        assertEquals(2, numeric.request.retryAmount)
        // Connection type is the enum name, and battery level 80 becomes the text 80.
        assertEquals("WIFI", numeric.device.connectionType)
        assertEquals("80", numeric.device.batteryLevel)
        // HeadphoneStatus.CONNECTED is sent as 1.
        assertEquals(1, numeric.device.headphoneStatus)
        assertEquals(listOf("de", "en"), numeric.device.preferredLanguages)
        assertEquals("DE", numeric.geo.country)
        assertEquals(1.5, numeric.geo.lat, 0.0)
        assertEquals(55.5f, numeric.volume.deviceVolume)
        assertEquals("CONSENT", numeric.regulations.generalConsentPayload)
        assertEquals(null, numeric.device.screenWidth)
        assertEquals(context.packageName, numeric.application.applicationID)

        val named = request("abc", null)
        // abc is not a number, so the id falls back to 0, and the null tag becomes empty.
        assertEquals(0, named.placement.id)
        assertEquals("", named.placement.customTag)
    }
}
