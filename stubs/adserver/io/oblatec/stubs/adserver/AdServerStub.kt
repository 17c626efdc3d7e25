/**
 * STAND-IN for the ad server: the product's ad service, which is not rebuilt. It answers the SDK's
 * config, bid, tracking, media and callback calls on a local MockWebServer and computes every answer
 * from the request: known app keys, the placements a run adds and the request's own fields and URL.
 * It records what the SDK sends (config queries, bid bodies, tracked events, callback hits) so a run
 * can read them back; requests answered with an injected failure are recorded too.
 */
package io.oblatec.stubs.adserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class AdServerStub(private val knownAppKeys: Set<String>) {
    private val server = MockWebServer()
    private val placements = ConcurrentHashMap<Int, Placement>()
    private val failures = ConcurrentHashMap<String, ConcurrentLinkedQueue<Int>>()
    private val adCounter = AtomicInteger()

    private val configRequestList = CopyOnWriteArrayList<Map<String, String>>()
    private val bidRequestList = CopyOnWriteArrayList<JsonObject>()
    private val trackedEventList = CopyOnWriteArrayList<JsonObject>()
    private val hitList = CopyOnWriteArrayList<String>()

    /** Query parameters of each config request, in arrival order. */
    val configRequests: List<Map<String, String>> = Collections.unmodifiableList(configRequestList)

    /** Parsed body of each bid request, in arrival order. */
    val bidRequests: List<JsonObject> = Collections.unmodifiableList(bidRequestList)

    /** Parsed body of each tracking event, in arrival order. */
    val trackedEvents: List<JsonObject> = Collections.unmodifiableList(trackedEventList)

    /** Full path (with query) of each impression, click and reward callback request. */
    val hits: List<String> = Collections.unmodifiableList(hitList)

    private class Placement(
        val audio: Boolean,
        val durationSeconds: Int = 0,
        val rewardType: String = "",
        val rewardAmount: Int = 0,
        val zeroVolume: Boolean = false,
    )

    /** Starts the server on 127.0.0.1 and returns its base URL, ending in "/". */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName(HOST), 0)
        return "http://$HOST:${server.port}/"
    }

    fun shutdown() {
        server.shutdown()
    }

    fun addDisplayPlacement(id: Int) {
        placements[id] = Placement(audio = false)
    }

    fun addAudioPlacement(
        id: Int,
        durationSeconds: Int = 5,
        rewardType: String = "coins",
        rewardAmount: Int = 10,
        zeroVolume: Boolean = false,
    ) {
        placements[id] = Placement(true, durationSeconds, rewardType, rewardAmount, zeroVolume)
    }

    /** The next [times] requests to [path] (without query) are answered with HTTP [code]. */
    fun failNext(path: String, code: Int, times: Int = 1) {
        failures.computeIfAbsent(path) { ConcurrentLinkedQueue() }.addAll(List(times) { code })
    }

    /** For each tracked event, its "trackingEventId" (display) or else its "bladeTouchEvent" (audio). */
    fun trackedEventNames(): List<String> = trackedEventList.mapNotNull { event ->
        event.string("trackingEventId") ?: event.string("bladeTouchEvent")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(404)
        val path = url.encodedPath
        // Scheme and port come from the request; MockWebServer names its host by a reverse lookup
        // ("localhost"), so the bound address is put back to match the URL that start() returned.
        val base = url.newBuilder().host(HOST).encodedPath("/").query(null).build().toString()
        return when {
            request.method == "GET" && path == "/v1/config" -> {
                val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
                configRequestList.add(query)
                injectedFailure(path) ?: config(query["app_key"], base)
            }
            request.method == "POST" && path == "/v1/bid" -> {
                val body = parseObject(request) ?: return error(400, 400001, "Malformed JSON body")
                bidRequestList.add(body)
                injectedFailure(path) ?: bid(request.getHeader("X-App-Key"), body, base)
            }
            request.method == "POST" && path == "/v1/track" -> {
                val body = parseObject(request) ?: return error(400, 400001, "Malformed JSON body")
                trackedEventList.add(body)
                injectedFailure(path) ?: json(200, "{}")
            }
            request.method == "GET" && MEDIA_PATH.matches(path) -> injectedFailure(path) ?: media(path)
            request.method == "GET" && HIT_PATHS.any { path == it || path.startsWith("$it/") } -> {
                hitList.add(request.path.orEmpty())
                injectedFailure(path) ?: MockResponse().setResponseCode(200)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun injectedFailure(path: String): MockResponse? =
        failures[path]?.poll()?.let { code -> error(code, code, "Injected failure") }

    private fun config(appKey: String?, base: String): MockResponse {
        if (appKey !in knownAppKeys) return unknownKey(appKey)
        val config = JsonObject().apply {
            addProperty("country", "US")
            addProperty("tracking_event_api", "${base}v1/track")
            addProperty("display_banner_ttl_ms", 1_800_000)
        }
        return json(200, config.toString())
    }

    private fun bid(appKey: String?, body: JsonObject, base: String): MockResponse {
        if (appKey !in knownAppKeys) return unknownKey(appKey)
        val placementJson = body.getAsJsonObject("placement")
        val id = placementJson?.string("id")?.toIntOrNull()
        val placement = id?.let { placements[it] } ?: return MockResponse().setResponseCode(204)
        val customTag = placementJson.string("custom_tag").orEmpty()
        val type = body.getAsJsonObject("request")?.string("type").orEmpty()
        val adId = "ad-$id-${adCounter.incrementAndGet()}"
        val response = MockResponse()
            .setResponseCode(200)
            .setHeader("Content-Type", "application/xml")
            .setBody(vast(id, placement, adId, customTag, type, base))
        if (placement.audio) {
            response.setHeader("X-Reward-Type", placement.rewardType)
            response.setHeader("X-Reward-Amount", placement.rewardAmount.toString())
        }
        return response
    }

    private fun vast(id: Int, placement: Placement, adId: String, customTag: String, type: String, base: String): String {
        val payload = JsonObject().apply {
            addProperty("placement", id)
            addProperty("customTag", customTag)
            addProperty("type", type)
            addProperty("adId", adId)
        }
        val xml = StringBuilder()
        xml.append("<VAST version=\"4.2\"><Ad id=\"$adId\"><InLine>")
        xml.append("<AdTitle>Stand-in ad for placement $id</AdTitle>")
        xml.append("<Impression>${cdata("${base}v1/impression?placement=$id")}</Impression>")
        if (placement.audio) {
            val seconds = placement.durationSeconds
            val duration = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
            xml.append("<Creatives><Creative><Linear><Duration>$duration</Duration>")
            xml.append("<MediaFiles><MediaFile type=\"audio/mpeg\" delivery=\"progressive\">")
            xml.append("${cdata("${base}media/$id.mp3")}</MediaFile></MediaFiles>")
            xml.append("<VideoClicks><ClickThrough>${cdata("${base}click?placement=$id")}</ClickThrough></VideoClicks>")
            xml.append("</Linear></Creative></Creatives>")
        }
        xml.append("<Extensions>")
        xml.append(extension("trackingEventPayload", cdata(payload.toString())))
        if (placement.audio) {
            xml.append(extension("rewardGrantedCallbackUrl", cdata("${base}v1/reward?placement=$id&result=granted")))
            xml.append(extension("rewardRejectedCallbackUrl", cdata("${base}v1/reward?placement=$id&result=rejected")))
            xml.append(extension("zeroVolume", placement.zeroVolume.toString()))
        } else {
            val adm = "<html><body><a href=\"${base}click?placement=$id\">Ad for placement $id ($customTag)</a></body></html>"
            xml.append(extension("adm", cdata(adm)))
        }
        xml.append("</Extensions></InLine></Ad></VAST>")
        return xml.toString()
    }

    private fun media(path: String): MockResponse {
        val id = MEDIA_PATH.matchEntire(path)!!.groupValues[1].toInt()
        val bytes = ByteArray(MEDIA_SIZE) { (id + it).toByte() }
        return MockResponse()
            .setResponseCode(200)
            .setHeader("Content-Type", "audio/mpeg")
            .setBody(Buffer().write(bytes))
    }

    private fun unknownKey(appKey: String?): MockResponse = error(401, 401001, "Unknown app key: ${appKey.orEmpty()}")

    private fun error(httpCode: Int, errorCode: Int, message: String): MockResponse {
        val body = JsonObject().apply {
            addProperty("error_code", errorCode)
            addProperty("error", message)
        }
        return json(httpCode, body.toString())
    }

    private fun json(code: Int, body: String): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private fun parseObject(request: RecordedRequest): JsonObject? =
        runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asString

    /** Wraps [text] in CDATA; a "]]>" inside it is split across two sections so it cannot end the first. */
    private fun cdata(text: String): String = "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>"

    private fun extension(type: String, content: String): String = "<Extension type=\"$type\">$content</Extension>"

    private companion object {
        const val HOST = "127.0.0.1"
        val MEDIA_PATH = Regex("/media/(\\d{1,9})\\.mp3")
        val HIT_PATHS = listOf("/v1/reward", "/v1/impression", "/click")
        const val MEDIA_SIZE = 512
    }
}
