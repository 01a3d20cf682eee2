// Stand-in for the forked Prebid rendering library, which no registry serves: a small VAST reader
// for the stand-in renderers. It follows a wrapper chain (VASTAdTagURI, fetched on a background
// thread, at most 5 levels), merges the impression, click and tracking URLs of every level, and
// takes the video file, ClickThrough and duration of the inline ad. Failure messages use the
// phrases the SDK classifies ("wrapper", "no valid media", "VAST ... parsing").
package org.prebid.mobile.daro

import android.os.Handler
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.prebid.mobile.api.exceptions.AdException
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

internal class StubVastCreative(
    val mediaUrl: String,
    val durationSeconds: Double?,
    val clickThrough: String?,
    val impressionUrls: List<String>,
    val clickTrackingUrls: List<String>,
    private val trackingUrls: Map<String, List<String>>,
) {
    fun trackingUrls(event: String): List<String> = trackingUrls[event].orEmpty()
}

internal object StubVast {
    private const val MAX_WRAPPER_DEPTH = 5

    private class Level(
        val adTagUri: String?,
        val mediaUrl: String?,
        val durationSeconds: Double?,
        val clickThrough: String?,
        val impressionUrls: List<String>,
        val clickTrackingUrls: List<String>,
        val trackingUrls: Map<String, List<String>>,
    )

    /**
     * Resolves [markup] (VAST XML, or the URL of a VAST document) and calls back through
     * [handler]. Inline VAST needs no network and is answered with a post; a wrapper is followed
     * on a background thread.
     */
    fun resolve(
        markup: String,
        handler: Handler,
        onSuccess: (StubVastCreative) -> Unit,
        onFailure: (AdException) -> Unit,
    ) {
        val text = markup.trim()
        val first = try {
            if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
                Level(text, null, null, null, emptyList(), emptyList(), emptyMap())
            } else {
                parse(text)
            }
        } catch (e: AdException) {
            handler.post { onFailure(e) }
            return
        }
        if (first.adTagUri == null) {
            val outcome = runCatching { merge(listOf(first)) }
            handler.post { deliver(outcome, onSuccess, onFailure) }
            return
        }
        StubSupport.background {
            val outcome = runCatching {
                val chain = mutableListOf(first)
                var current = first
                while (current.adTagUri != null) {
                    if (chain.size > MAX_WRAPPER_DEPTH) {
                        throw DaroRenderException(
                            message = "VAST wrapper chain is longer than $MAX_WRAPPER_DEPTH levels",
                            reason = "invalid_vast",
                            stage = "vast_wrapper",
                        )
                    }
                    current = parse(StubSupport.httpGet(current.adTagUri, "VAST wrapper"))
                    chain += current
                }
                merge(chain)
            }
            handler.post { deliver(outcome, onSuccess, onFailure) }
        }
    }

    private fun deliver(
        outcome: Result<StubVastCreative>,
        onSuccess: (StubVastCreative) -> Unit,
        onFailure: (AdException) -> Unit,
    ) {
        outcome.fold(
            onSuccess = onSuccess,
            onFailure = { error ->
                onFailure(error as? AdException ?: AdException("VAST failed: ${error.message}", error))
            },
        )
    }

    private fun merge(chain: List<Level>): StubVastCreative {
        val inline = chain.last()
        val mediaUrl = inline.mediaUrl ?: throw DaroRenderException(
            message = "No valid media file in VAST",
            reason = "no_supported_media",
            stage = "vast_parse",
        )
        val tracking = LinkedHashMap<String, MutableList<String>>()
        chain.forEach { level ->
            level.trackingUrls.forEach { (event, urls) -> tracking.getOrPut(event) { mutableListOf() } += urls }
        }
        return StubVastCreative(
            mediaUrl = mediaUrl,
            durationSeconds = inline.durationSeconds,
            clickThrough = inline.clickThrough,
            impressionUrls = chain.flatMap { it.impressionUrls },
            clickTrackingUrls = chain.flatMap { it.clickTrackingUrls },
            trackingUrls = tracking,
        )
    }

    private fun parse(xml: String): Level {
        val document = try {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (_: Exception) {
                // Not every parser knows the feature; the document is parsed anyway.
            }
            val builder = factory.newDocumentBuilder()
            // Errors become the exception below rather than lines on stderr.
            builder.setErrorHandler(object : ErrorHandler {
                override fun warning(exception: SAXParseException) = Unit

                override fun error(exception: SAXParseException) = throw exception

                override fun fatalError(exception: SAXParseException) = throw exception
            })
            builder.parse(InputSource(StringReader(xml)))
        } catch (e: Exception) {
            throw DaroRenderException(
                message = "VAST XML parsing failed: ${e.message}",
                reason = "invalid_vast",
                stage = "vast_parse",
                cause = e,
            )
        }
        val root = document.documentElement
        if (root == null || root.tagName != "VAST") {
            throw DaroRenderException(
                message = "Invalid VAST: the root element is not <VAST>",
                reason = "invalid_vast",
                stage = "vast_parse",
            )
        }
        val ad = root.children("Ad").firstOrNull() ?: throw DaroRenderException(
            message = "VAST has no Ad",
            reason = "invalid_vast",
            stage = "vast_parse",
        )
        val wrapper = ad.children("Wrapper").firstOrNull()
        val body = wrapper ?: ad.children("InLine").firstOrNull() ?: throw DaroRenderException(
            message = "VAST Ad has neither InLine nor Wrapper",
            reason = "invalid_vast",
            stage = "vast_parse",
        )
        val linear = body.descendants("Linear").firstOrNull()
        val adTagUri = wrapper?.let { it.descendants("VASTAdTagURI").firstOrNull()?.text() }
        if (wrapper != null && adTagUri == null) {
            throw DaroRenderException(
                message = "VAST wrapper has no VASTAdTagURI",
                reason = "invalid_vast",
                stage = "vast_wrapper",
            )
        }
        val tracking = LinkedHashMap<String, MutableList<String>>()
        linear?.descendants("Tracking")?.forEach { element ->
            val url = element.text() ?: return@forEach
            tracking.getOrPut(element.getAttribute("event")) { mutableListOf() } += url
        }
        return Level(
            adTagUri = adTagUri,
            mediaUrl = linear?.let(::pickMediaFile),
            durationSeconds = linear?.descendants("Duration")?.firstOrNull()?.text()?.let(::parseDuration),
            clickThrough = linear?.descendants("ClickThrough")?.firstOrNull()?.text(),
            impressionUrls = body.descendants("Impression").mapNotNull { it.text() },
            clickTrackingUrls = linear?.descendants("ClickTracking")?.mapNotNull { it.text() }.orEmpty(),
            trackingUrls = tracking,
        )
    }

    /**
     * An MP4 file first, then any video file, then whatever file is named.
     */
    private fun pickMediaFile(linear: Element): String? {
        val files = linear.descendants("MediaFile").filter { it.text() != null }
        val chosen = files.firstOrNull { it.getAttribute("type").contains("mp4", ignoreCase = true) }
            ?: files.firstOrNull { it.getAttribute("type").startsWith("video/", ignoreCase = true) }
            ?: files.firstOrNull()
        return chosen?.text()
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in seconds; null when it does not read.
     */
    private fun parseDuration(value: String): Double? {
        val parts = value.split(":")
        if (parts.size != 3) return null
        val hours = parts[0].toIntOrNull() ?: return null
        val minutes = parts[1].toIntOrNull() ?: return null
        val seconds = parts[2].toDoubleOrNull() ?: return null
        return hours * 3600.0 + minutes * 60.0 + seconds
    }

    private fun Element.children(name: String): List<Element> {
        val result = mutableListOf<Element>()
        val nodes = childNodes
        for (index in 0 until nodes.length) {
            val node = nodes.item(index)
            if (node.nodeType == Node.ELEMENT_NODE && (node as Element).tagName == name) result += node
        }
        return result
    }

    private fun Element.descendants(name: String): List<Element> {
        val nodes = getElementsByTagName(name)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun Element.text(): String? = textContent?.trim()?.takeIf { it.isNotEmpty() }
}
