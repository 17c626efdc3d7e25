/*
 * Declares the Retrofit calls for app config, bids and tracking events; the config call returns a
 * parsed object, while the bid and tracking calls return the raw response for the caller to read.
 */
package io.oblatec.internal.network

import io.oblatec.sdk.internal.data.AppConfig
import io.oblatec.sdk.internal.data.BidRequestData
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/** The ad server's calls; each URL comes from [ServerSettings] or the app config. */
internal interface SdkApi {
    /**
     * Default URLs are read from ServerSettings on each call, so the system property applies to
     * every request.
     */
    @GET
    suspend fun getAppConfig(
        @Url url: String = ServerSettings.appConfigUrl,
        @Query("app_key") appKey: String,
        @Query("bundle_id") bundleId: String,
        @QueryMap attributeMap: Map<String, String>,
        @Query("device_volume") deviceVolume: String,
        @Query("retry_amount") retryAmount: Int,
        @Query("app_version") appVersion: String,
    ): AppConfig

    /**
     * The app key goes in a header here but in the query for the config call.
     */
    @POST
    suspend fun getBid(
        @Url url: String = ServerSettings.bidUrl,
        @Header("X-App-Key") appKey: String,
        @Query("bundle_id") bundleId: String,
        @Query("retry_amount") retryAmount: Int,
        @Body bidRequest: BidRequestData,
    ): Response<ResponseBody>

    /**
     * Each event names its own URL, and the Retrofit converter serializes the body.
     */
    @POST
    suspend fun sendTrackingEvent(@Url url: String, @Body body: Any): Response<ResponseBody>
}
