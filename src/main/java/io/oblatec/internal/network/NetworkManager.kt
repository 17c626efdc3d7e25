/*
 * Holds the ad server API and gives converters that turn a raw response body into a typed object.
 */
package io.oblatec.internal.network

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/** The ad server API and the Retrofit it came from, whose converters read error bodies. */
class NetworkManager internal constructor(api: SdkApi, private val retrofit: Retrofit) {
    internal val oblatecSDKApi: SdkApi = api

    fun <T> converter(type: Class<T>): Converter<ResponseBody, T> =
        retrofit.responseBodyConverter(type, arrayOf())
}
