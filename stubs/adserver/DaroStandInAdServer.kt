// Stand-in for the DARO ad server, which is not rebuilt here. It is a small HTTP server on
// 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the SDK's bid requests from what each
// request asks for, using the units of an inventory file, answers 204 where it can fill nothing,
// and logs every bid request, report (impression, click, event) and tracking hit it receives.
// It is test code: it is compiled in the test scope only and is not part of the library.
//
// Paths (relative to the base URL returned by start()):
//   POST bid          JSON transport body        -> 200 DaroAdResponse JSON, or 204 (no fill)
//   POST impression   form fields                -> 200, empty body
//   POST click        form fields                -> 200, empty body
//   POST event        form fields                -> 200, empty body
//   GET  burl?...     billing notice             -> 200, empty body
//   GET  track/NAME?  tracking pixel / VAST event -> 200, empty body
//   GET  media/NAME   media: *.mp4 (video/mp4), *.png (image/png)
//
// Inventory: a JSON object, ad unit id -> unit. A unit has "format" ("banner" | "native" |
// "interstitial" | "rewarded"), "price" (default 1.0), optional "currency" (default USD),
// "bidder", "skipTime" (fullscreen) and "adChoiceUrl" (fullscreen only; sent in the bid's ext as
// the JSON string {"adchoice_url":"..."}), and its creative: "html" (banner; interstitial too),
// "video" (interstitial, rewarded; optional for native) = {"duration", "clickThrough",
// "mediaUrl", "mediaType", "skipOffset", "title"}, "native" = {"title", "body", "cta",
// "advertiser", "rating", "price", "salePrice", "store", "likes", "downloads", "phone",
// "address", "body2", "icon": {"url","w","h"}, "image": {"url","w","h"}, "link"}.
// Any creative string may use {{base}} (this server's base URL, ending in "/"), {{unit}},
// {{imp}} and {{bid}}; they are replaced when the bid is made.
package droom.daro.stubs.adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class DaroStandInAdServer(
    inventory: File,
    /** Called with each hit as it is logged (main() prints them). */
    private val onHit: ((Hit) -> Unit)? = null,
) {
    /** One thing the server received. [fields] holds the form fields, query or request summary. */
    data class Hit(
        val seq: Int,
        /** "bid", "impression", "click", "event", "burl", "track", "media" or "other". */
        val kind: String,
        val method: String,
        /** Path and query as received, e.g. "/burl?unit=u&imp=1&bid=b-1". */
        val target: String,
        val fields: Map<String, String>,
        val status: Int,
        /** The request body as received (the JSON transport body for "bid"). */
        val body: String = "",
    )

    private val units: Map<String, JsonObject> = Json.parseToJsonElement(inventory.readText()).let { root ->
        require(root is JsonObject) { "Inventory must be a JSON object: ad unit id -> unit" }
        root.mapValues { (id, unit) ->
            require(unit is JsonObject && unit["format"].str() in FORMATS) { "Unit $id needs a format in $FORMATS" }
            unit
        }
    }

    private val log = mutableListOf<Hit>()
    private val seq = AtomicInteger()
    private val bidSeq = AtomicInteger()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @Volatile
    var baseUrl: String = ""
        private set

    /** Starts on 127.0.0.1 ([port] 0 = any free port) and returns "http://127.0.0.1:PORT/". */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "Already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                record("other", exchange.requestMethod, exchange.requestURI.toString(), mapOf("error" to e.toString()), 500)
                runCatching { exchange.sendResponseHeaders(500, -1) }
            } finally {
                exchange.close()
            }
        }
        executor = Executors.newCachedThreadPool().also { http.executor = it }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}/"
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** A copy of everything logged so far, optionally of one kind only. */
    fun hits(kind: String? = null): List<Hit> = synchronized(log) { log.filter { kind == null || it.kind == kind } }

    fun clear() = synchronized(log) { log.clear() }

    /** A printable summary of everything received. */
    fun tally(): String = buildString {
        val all = hits()
        appendLine("DARO stand-in ad server $baseUrl: ${all.size} hits")
        val bids = all.filter { it.kind == "bid" }
        appendLine("bid requests: ${bids.size} (200: ${bids.count { it.status == 200 }}, 204: ${bids.count { it.status == 204 }}, other: ${bids.count { it.status != 200 && it.status != 204 }})")
        bids.groupBy { it.fields["format"] ?: "?" }.forEach { (format, list) ->
            appendLine("  $format: ${list.size}")
            list.forEach { hit ->
                val fields = hit.fields
                appendLine(
                    "    #${hit.seq} unit=${fields.valueOrDash("adUnitId")} imp=${fields.valueOrDash("imp")} -> ${hit.status} bids=${fields.valueOrDash("bids")}" +
                        " | regs.gdpr=${fields.valueOrDash("regs.gdpr")} regs.us_privacy=${fields.valueOrDash("regs.us_privacy")}" +
                        " regs.gpp=${fields.valueOrDash("regs.gpp")} regs.ext=${fields.valueOrDash("regs.ext")} regs.coppa=${fields.valueOrDash("regs.coppa")}" +
                        " user.consent=${fields.valueOrDash("user.consent")} device.ifa=${fields.valueOrDash("device.ifa")} device.lmt=${fields.valueOrDash("device.lmt")}",
                )
            }
        }
        val reports = all.filter { it.kind == "impression" || it.kind == "click" || it.kind == "event" }
        appendLine(
            "reports: impression ${reports.count { it.kind == "impression" }}, click ${reports.count { it.kind == "click" }}, " +
                "event ${reports.count { it.kind == "event" }}",
        )
        reports.forEach { hit ->
            val fields = hit.fields
            val progress = fields["eventProperties"]?.let { progressStatus(it) }
            append("  #${hit.seq} ${hit.kind} adFormat=${fields.valueOrDash("adFormat")} adUnitId=${fields.valueOrDash("adUnitId")} impId=${fields.valueOrDash("impId")}")
            if (hit.kind == "event") append(" eventName=${fields.valueOrDash("eventName")} progress_status=${progress ?: "-"}")
            if (hit.kind == "impression") append(" burl=${fields.valueOrDash("burl")}")
            appendLine()
        }
        listOf("burl" to "burl hits", "track" to "tracking hits", "media" to "media requests", "other" to "other requests")
            .forEach { (kind, title) ->
                val list = all.filter { it.kind == kind }
                appendLine("$title: ${list.size}")
                list.forEach { appendLine("  #${it.seq} ${it.method} ${it.target} -> ${it.status}") }
            }
    }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery
        val target = if (query == null) path else "$path?$query"
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            method == "POST" && path == "/bid" -> handleBid(exchange, target, body)
            method == "POST" && path in REPORTS ->
                respond(exchange, record(path.drop(1), method, target, parseForm(query) + parseForm(body), 200, body))
            path == "/burl" -> respond(exchange, record("burl", method, target, parseForm(query), 200))
            path.startsWith("/track/") -> respond(exchange, record("track", method, target, parseForm(query), 200))
            path.startsWith("/media/") -> serveMedia(exchange, method, target, path.removePrefix("/media/"))
            else -> respond(exchange, record("other", method, target, parseForm(query), 404))
        }
    }

    private fun handleBid(exchange: HttpExchange, target: String, body: String) {
        val request = runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrNull()
        if (request == null) {
            respond(exchange, record("bid", "POST", target, mapOf("error" to "body is not a JSON object"), 400, body))
            return
        }
        val bids = request["imp"].arr().mapNotNull { imp -> imp.obj()?.let { bidFor(it) } }
        val imps = request["imp"].arr().mapNotNull { it.obj() }
        val regs = request["regs"].obj()
        val summary = linkedMapOf(
            "requestId" to request["id"].str().orEmpty(),
            "adUnitId" to imps.joinToString(",") { it["adUnitId"].str() ?: "?" },
            "imp" to imps.joinToString(",") { it["id"].str() ?: "?" },
            "format" to imps.joinToString(",") { requestedKind(it) ?: "unknown" },
            "bids" to bids.size.toString(),
            "device.ifa" to if (request["device"].obj()?.get("ifa").str().isNullOrEmpty()) "absent" else "present",
            "User-Agent" to exchange.requestHeaders.getFirst("User-Agent").orEmpty(),
            "Content-Type" to exchange.requestHeaders.getFirst("Content-Type").orEmpty(),
        )
        regs?.get("gdpr").str()?.let { summary["regs.gdpr"] = it }
        regs?.get("us_privacy").str()?.let { summary["regs.us_privacy"] = it }
        regs?.get("gpp").str()?.let { summary["regs.gpp"] = it }
        regs?.get("coppa").str()?.let { summary["regs.coppa"] = it }
        regs?.get("ext")?.let { summary["regs.ext"] = it.toString() }
        request["user"].obj()?.get("consent").str()?.let { summary["user.consent"] = it }
        request["device"].obj()?.get("lmt").str()?.let { summary["device.lmt"] = it }
        if (bids.isEmpty()) {
            respond(exchange, record("bid", "POST", target, summary, 204, body))
            return
        }
        val response = buildJsonObject {
            put("id", request["id"].str().orEmpty())
            put("bids", JsonArray(bids))
        }
        respond(exchange, record("bid", "POST", target, summary, 200, body), response.toString(), "application/json; charset=utf-8")
    }

    private fun serveMedia(exchange: HttpExchange, method: String, target: String, name: String) {
        val (bytes, type) = when {
            name.endsWith(".mp4") -> MP4_BYTES to "video/mp4"
            name.endsWith(".png") -> PNG_BYTES to "image/png"
            else -> null to ""
        }
        val hit = record("media", method, target, emptyMap(), if (bytes == null) 404 else 200)
        exchange.responseHeaders.add("Content-Type", type.ifEmpty { "text/plain" })
        if (bytes == null || method == "HEAD") {
            exchange.sendResponseHeaders(hit.status, -1)
        } else {
            exchange.sendResponseHeaders(hit.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun respond(exchange: HttpExchange, hit: Hit, body: String? = null, contentType: String? = null) {
        if (body == null) {
            exchange.sendResponseHeaders(hit.status, -1)
            return
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        contentType?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(hit.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun record(
        kind: String,
        method: String,
        target: String,
        fields: Map<String, String>,
        status: Int,
        body: String = "",
    ): Hit {
        val hit = Hit(seq.incrementAndGet(), kind, method, target, fields, status, body)
        synchronized(log) { log += hit }
        onHit?.invoke(hit)
        return hit
    }

    // ---- Bids ----

    /** What an imp asks for: "banner", "native", "rewarded" or "interstitial"; null if none. */
    private fun requestedKind(imp: JsonObject): String? = when {
        imp["native"] is JsonObject -> "native"
        imp["banner"] is JsonObject && imp["instl"].int() != 1 -> "banner"
        imp["rwdd"].int() == 1 && imp["video"] is JsonObject -> "rewarded"
        imp["video"] is JsonObject || imp["instl"].int() == 1 -> "interstitial"
        else -> null
    }

    /** A bid for this imp, or null when the inventory has nothing that fits what it asks for. */
    private fun bidFor(imp: JsonObject): JsonObject? {
        val unitId = imp["adUnitId"].str() ?: return null
        val impId = imp["id"].str() ?: return null
        val unit = units[unitId] ?: return null
        val kind = requestedKind(imp) ?: return null
        if (unit["format"].str() != kind) return null
        val bidId = "b-${bidSeq.incrementAndGet()}"
        val tracking = Tracking(baseUrl, unitId, impId, bidId)

        var width: Int? = null
        var height: Int? = null
        val markup: String = when (kind) {
            "banner" -> {
                val banner = imp["banner"].obj()!!
                val format = banner["format"].arr().firstOrNull().obj()
                width = banner["w"].int() ?: format?.get("w").int()
                height = banner["h"].int() ?: format?.get("h").int()
                tracking.fill(unit["html"].str() ?: return null)
            }
            "native" -> nativeMarkup(imp["native"].obj()!!, unit["native"].obj() ?: return null, unit["video"].obj(), tracking)
                ?: return null
            else -> {
                val video = imp["video"].obj()
                width = video?.get("w").int() ?: imp["banner"].obj()?.get("w").int()
                height = video?.get("h").int() ?: imp["banner"].obj()?.get("h").int()
                val vast = unit["video"].obj()?.takeIf { video != null && mimeAccepted(video, it) }
                when {
                    vast != null -> vastXml(vast, width, height, tracking)
                    kind == "interstitial" && unit["html"].str() != null -> tracking.fill(unit["html"].str()!!)
                    else -> return null
                }
            }
        }
        return buildJsonObject {
            put("id", bidId)
            // The server issues one impression id per bid, the id its reports and AdChoice are keyed by.
            put("impressionId", "$impId-$bidId")
            put("adMarkup", markup)
            put("bidAdId", "cr-$unitId")
            put("bidCurrency", unit["currency"].str() ?: "USD")
            put("bidPrice", (unit["price"] as? JsonPrimitive)?.doubleOrNull ?: 1.0)
            put("bidderName", unit["bidder"].str() ?: "daro-stand-in")
            put("burl", tracking.url("burl", "", emptyMap()))
            put("clickTrackingUrl", tracking.track("click"))
            if (kind == "interstitial" || kind == "rewarded") {
                unit["adChoiceUrl"].str()?.let { url ->
                    put("ext", buildJsonObject { put("adchoice_url", url) }.toString())
                }
            }
            width?.let { put("width", it) }
            height?.let { put("height", it) }
            if (kind == "interstitial" || kind == "rewarded") unit["skipTime"].int()?.let { put("skipTime", it) }
        }
    }

    private fun mimeAccepted(videoImp: JsonObject, vast: JsonObject): Boolean {
        val mimes = videoImp["mimes"].arr().mapNotNull { it.str() }
        return mimes.isEmpty() || (vast["mediaType"].str() ?: "video/mp4") in mimes
    }

    private fun vastXml(video: JsonObject, width: Int?, height: Int?, tracking: Tracking): String {
        val mediaType = video["mediaType"].str() ?: "video/mp4"
        val mediaUrl = video["mediaUrl"].str()?.let(tracking::fill) ?: "${tracking.base}media/video.mp4"
        val skip = video["skipOffset"].str()?.let { " skipoffset=\"$it\"" }.orEmpty()
        val events = listOf(
            "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "pause", "resume", "mute", "unmute", "skip", "closeLinear",
        )
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<VAST version=\"4.0\">\n")
            append(" <Ad id=\"${tracking.bid}\">\n  <InLine>\n")
            append("   <AdSystem>DARO stand-in</AdSystem>\n")
            append("   <AdTitle>${xmlEscape(video["title"].str() ?: "Stand-in video ${tracking.unit}")}</AdTitle>\n")
            append("   <Error>${cdata(tracking.track("error"))}</Error>\n")
            append("   <Impression>${cdata(tracking.track("impression"))}</Impression>\n")
            append("   <Creatives>\n    <Creative id=\"cr-${xmlEscape(tracking.unit)}\">\n")
            append("     <Linear$skip>\n")
            append("      <Duration>${video["duration"].str() ?: "00:00:15"}</Duration>\n")
            append("      <TrackingEvents>\n")
            events.forEach { append("       <Tracking event=\"$it\">${cdata(tracking.track(it))}</Tracking>\n") }
            append("      </TrackingEvents>\n")
            append("      <VideoClicks>\n")
            video["clickThrough"].str()?.let { append("       <ClickThrough>${cdata(tracking.fill(it))}</ClickThrough>\n") }
            append("       <ClickTracking>${cdata(tracking.track("video-click"))}</ClickTracking>\n")
            append("      </VideoClicks>\n")
            append("      <MediaFiles>\n")
            append("       <MediaFile delivery=\"progressive\" type=\"$mediaType\" width=\"${width ?: 1280}\" height=\"${height ?: 720}\">")
            append(cdata(mediaUrl)).append("</MediaFile>\n")
            append("      </MediaFiles>\n")
            append("     </Linear>\n    </Creative>\n   </Creatives>\n  </InLine>\n </Ad>\n</VAST>")
        }
    }

    /**
     * The native response for the request in [native] ("request": the native request JSON, as a
     * string or an object, bare or under "native"): one asset per requested asset the creative can
     * fill, keeping the requested id; null when a required asset cannot be filled. Returned as the
     * JSON text {"native":{...}}, which the bid carries as a string.
     */
    private fun nativeMarkup(native: JsonObject, creative: JsonObject, video: JsonObject?, tracking: Tracking): String? {
        val requestElement = native["request"]
        val parsed = (requestElement as? JsonPrimitive)?.takeIf { it.isString }
            ?.let { runCatching { Json.parseToJsonElement(it.content) }.getOrNull() }
            ?: requestElement
        val request = parsed.obj()?.let { it["native"].obj() ?: it } ?: return null
        val assets = buildJsonArray {
            for (asset in request["assets"].arr().mapNotNull { it.obj() }) {
                val id = asset["id"].int() ?: continue
                val filled: Pair<String, JsonObject>? = when {
                    asset["title"] is JsonObject -> creative["title"].str()?.let { text ->
                        "title" to buildJsonObject { put("text", tracking.fill(text).limit(asset["title"].obj()!!["len"].int())) }
                    }
                    asset["img"] is JsonObject -> {
                        val img = asset["img"].obj()!!
                        val type = img["type"].int() ?: 3
                        val source = creative[if (type == 1 || type == 2) "icon" else "image"].obj()
                        source?.get("url").str()?.let { url ->
                            "img" to buildJsonObject {
                                put("type", type)
                                put("url", tracking.fill(url))
                                put("w", source!!["w"].int() ?: img["w"].int() ?: img["wmin"].int() ?: if (type == 3) 1200 else 100)
                                put("h", source["h"].int() ?: img["h"].int() ?: img["hmin"].int() ?: if (type == 3) 627 else 100)
                            }
                        }
                    }
                    asset["data"] is JsonObject -> {
                        val data = asset["data"].obj()!!
                        val type = data["type"].int() ?: 2
                        DATA_KEYS[type]?.firstNotNullOfOrNull { creative[it].str() }?.let { value ->
                            "data" to buildJsonObject {
                                put("type", type)
                                put("value", tracking.fill(value).limit(data["len"].int()))
                            }
                        }
                    }
                    asset["video"] is JsonObject -> video
                        ?.takeIf { mimeAccepted(asset["video"].obj()!!, it) }
                        ?.let { "video" to buildJsonObject { put("vasttag", vastXml(it, null, null, tracking)) } }
                    else -> null
                }
                if (filled == null) {
                    if (asset["required"].int() == 1) return null
                    continue
                }
                addJsonObject {
                    put("id", id)
                    put(filled.first, filled.second)
                }
            }
        }
        val markup = buildJsonObject {
            putJsonObject("native") {
                put("ver", request["ver"].str() ?: "1.2")
                put("assets", assets)
                putJsonObject("link") {
                    put("url", tracking.fill(creative["link"].str() ?: "https://example.com/"))
                    putJsonArray("clicktrackers") { add(tracking.track("native-click")) }
                }
                putJsonArray("imptrackers") { add(tracking.track("native-impression")) }
                // Image-pixel trackers for each requested event tracker that accepts method 1.
                putJsonArray("eventtrackers") {
                    request["eventtrackers"].arr().mapNotNull { it.obj() }
                        .filter { tr -> tr["methods"].arr().any { it.int() == 1 } }
                        .mapNotNull { it["event"].int() }
                        .forEach { event ->
                            addJsonObject {
                                put("event", event)
                                put("method", 1)
                                put("url", tracking.track("native-event-$event"))
                            }
                        }
                }
            }
        }
        return markup.toString()
    }

    /** Builds this server's own URLs for one bid, and fills placeholders in creative text. */
    private class Tracking(val base: String, val unit: String, val imp: String, val bid: String) {
        fun url(path: String, name: String, extra: Map<String, String>): String {
            val query = (mapOf("unit" to unit, "imp" to imp, "bid" to bid) + extra)
                .entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
            return "$base$path${if (name.isEmpty()) "" else "/$name"}?$query"
        }

        fun track(event: String): String = url("track", event, emptyMap())

        fun fill(text: String): String = text
            .replace("{{base}}", base)
            .replace("{{unit}}", enc(unit))
            .replace("{{imp}}", enc(imp))
            .replace("{{bid}}", enc(bid))
    }

    companion object {
        private val FORMATS = setOf("banner", "native", "interstitial", "rewarded")
        private val REPORTS = setOf("/impression", "/click", "/event")

        /** OpenRTB native data asset type -> the creative keys that can fill it. */
        private val DATA_KEYS = mapOf(
            1 to listOf("advertiser", "sponsored"),
            2 to listOf("body", "description"),
            3 to listOf("rating"),
            4 to listOf("likes"),
            5 to listOf("downloads"),
            6 to listOf("price"),
            7 to listOf("salePrice"),
            8 to listOf("phone"),
            9 to listOf("address"),
            10 to listOf("body2"),
            11 to listOf("store", "displayUrl"),
            12 to listOf("cta"),
        )

        /** A few bytes that start like an MP4 file (an "ftyp" box); nothing plays them. */
        private val MP4_BYTES = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0)

        private val PNG_BYTES: ByteArray by lazy {
            val image = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0x1A73E8) }
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

        private fun parseForm(text: String?): Map<String, String> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                val value = if ('=' in pair) pair.substringAfter('=') else ""
                URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
            }

        private fun progressStatus(eventProperties: String): String? =
            runCatching { Json.parseToJsonElement(eventProperties).obj()?.get("progress_status").str() }.getOrNull()

        private fun cdata(text: String) = "<![CDATA[$text]]>"

        private fun xmlEscape(text: String) =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        private fun String.limit(len: Int?): String = if (len != null && len > 0 && length > len) take(len) else this

        private fun Map<String, String>.valueOrDash(key: String): String = this[key]?.takeIf { it.isNotEmpty() } ?: "-"

        private fun JsonElement?.obj(): JsonObject? = this as? JsonObject
        private fun JsonElement?.arr(): List<JsonElement> = (this as? JsonArray).orEmpty()
        private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        private fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
            it.intOrNull ?: it.content.toIntOrNull()
        }
    }
}

/**
 * Runs the stand-in by hand: args = [inventory path (default stubs/adserver/inventory.json),
 * port (default 0 = any free port)]. Prints the base URL, then each hit as it comes.
 */
fun main(args: Array<String>) {
    val inventory = File(args.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "stubs/adserver/inventory.json")
    val port = args.getOrNull(1)?.toInt() ?: 0
    val server = DaroStandInAdServer(inventory) { hit ->
        println("#${hit.seq} ${hit.kind} ${hit.method} ${hit.target} -> ${hit.status} ${hit.fields}")
    }
    println("DARO stand-in ad server: ${server.start(port)} (inventory ${inventory.path}); Ctrl-C prints the tally")
    Runtime.getRuntime().addShutdownHook(Thread { println(server.tally()); server.stop() })
    Thread.currentThread().join()
}
