/*
 * Turns raw ad markup into a DaroFullscreenRenderPlan, and separately reads a VAST video's length
 * in whole seconds. Markup that parses as XML with a VAST root is classified by walking its DOM.
 * Video media files or a wrapper URI give a VAST plan; otherwise a NonLinear or Companion resource
 * is turned into HTML. Anything else is passed through as HTML, and a bare image URL is wrapped in
 * a page. All element lookups share one recursive, case-insensitive local-name search, and URLs
 * placed into generated attributes are escaped.
 */
package droom.daro.ad.interstitial

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.ceil
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

internal object DaroFullscreenRenderPlanner {
    /**
     * Matches a VAST opening tag whose version attribute opens a quote but closes the tag at once,
     * e.g. <VAST version=">. Callers replace only the first match, with <VAST version="4.0">, so
     * the rest of the document is left as received.
     */
    private val vastVersionPattern = Regex("<VAST\\s+version=\"\\s*>", RegexOption.IGNORE_CASE)

    /**
     * Returns null for blank markup, and for a VAST document with no video media file, wrapper
     * URI, NonLinear or Companion resource. Markup that is not VAST, including text that fails to
     * parse as XML, gives an HTML plan with the caller's size.
     */
    fun plan(
        adMarkup: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
    ): DaroFullscreenRenderPlan? {
        val trimmed = adMarkup.trim()
        if (trimmed.isBlank()) return null

        // Repair a VAST tag whose version attribute is empty and unterminated before parsing.
        val sanitized = trimmed.replaceFirst(vastVersionPattern, "<VAST version=\"4.0\">")

        // A parse failure gives null here, which sends the markup down the non-VAST path at the
        // end instead of ending the call.
        val document = parseXml(sanitized)
        val root = document?.documentElement
        if (document != null && root != null && root.localNameOrTag().equals("VAST", ignoreCase = true)) {
            // The companion is classified once for both VAST and NonLinear plans: a StaticResource
            // maps to IMAGE, an IFrameResource to IFRAME, and an HTMLResource to HTML.
            val companion = findCreative(document, "Companion")
            val companionCreative =
                when {
                    companion == null -> DaroFullscreenRenderPlan.CompanionCreative.NONE
                    companion.primary == DaroFullscreenRenderPlan.PrimaryCreative.IMAGE -> DaroFullscreenRenderPlan.CompanionCreative.IMAGE
                    companion.primary == DaroFullscreenRenderPlan.PrimaryCreative.HTML &&
                        companion.iframe -> DaroFullscreenRenderPlan.CompanionCreative.IFRAME
                    companion.primary == DaroFullscreenRenderPlan.PrimaryCreative.HTML -> DaroFullscreenRenderPlan.CompanionCreative.HTML
                    else -> DaroFullscreenRenderPlan.CompanionCreative.NONE
                }
            val verificationResources = findOmidVerificationResources(document)

            val hasVideoMediaFile =
                ArrayList<Element>().apply {
                    collectElementsByName("MediaFile", this, document.documentElement)
                }.any { media ->
                    val mime = media.getAttribute("type")
                    // A MediaFile with no type attribute reads as an empty string, so it counts as
                    // video just like video/mp4; only a non-video type such as image/png is
                    // excluded.
                    mime.isBlank() || mime.startsWith("video/", ignoreCase = true)
                }

            val hasVastAdTagUri =
                ArrayList<Element>().apply {
                    collectElementsByName("VASTAdTagURI", this, document.documentElement)
                }.isNotEmpty()

            // Video media files or a wrapper ad tag URI are rendered as VAST.
            if (hasVideoMediaFile || hasVastAdTagUri) {
                // The sanitized text is handed on instead of a re-serialized DOM, so the player
                // gets the document as received apart from the version repair. OMID resources are
                // not attached to a VAST plan.
                return DaroFullscreenRenderPlan.Vast(
                    vastXml = sanitized,
                    width = width,
                    height = height,
                    rewarded = rewarded,
                    primary = DaroFullscreenRenderPlan.PrimaryCreative.VIDEO,
                    companion = companionCreative,
                )
            }

            val nonLinear = findCreative(document, "NonLinear")
            if (nonLinear != null) {
                val companionForRendering = findCreative(document, "Companion")
                // With a Companion present, the page shows the NonLinear's embeddable fragment
                // first and swaps to the companion's after 5 seconds. Without one, the NonLinear's
                // standalone page is used.
                val html = companionForRendering?.let { buildLayeredHtml(nonLinear, it) } ?: nonLinear.html
                // Size attributes of the chosen resource win when they parse as integers. For
                // example, width="300" gives 300, while a missing width or "300px" falls back to
                // the caller's value.
                return DaroFullscreenRenderPlan.Html(
                    html = html,
                    width = nonLinear.width ?: width,
                    height = nonLinear.height ?: height,
                    rewarded = rewarded,
                    primary = nonLinear.primary,
                    companion = companionCreative,
                    omidVerificationResources = verificationResources,
                )
            }

            val companionForRendering = findCreative(document, "Companion")
            // A lone Companion becomes the primary creative, so the plan reports no separate
            // companion.
            if (companionForRendering != null) {
                return DaroFullscreenRenderPlan.Html(
                    html = companionForRendering.html,
                    width = companionForRendering.width ?: width,
                    height = companionForRendering.height ?: height,
                    rewarded = rewarded,
                    primary = companionForRendering.primary,
                    companion = DaroFullscreenRenderPlan.CompanionCreative.NONE,
                    omidVerificationResources = verificationResources,
                )
            }

            return null
        }

        // For non-VAST input, an http(s) URL to a png, jpg, jpeg, gif or webp file becomes a
        // centred image page without a click-through. Any other text is used as HTML as it is.
        val resolvedMarkup = if (isImageUrl(trimmed)) wrapInHtmlPage(buildImageMarkup(trimmed, clickThrough = null)) else trimmed
        val primary =
            if (isImageUrl(trimmed)) {
                DaroFullscreenRenderPlan.PrimaryCreative.IMAGE
            } else {
                DaroFullscreenRenderPlan.PrimaryCreative.HTML
            }
        return DaroFullscreenRenderPlan.Html(
            html = resolvedMarkup,
            width = width,
            height = height,
            rewarded = rewarded,
            primary = primary,
            companion = DaroFullscreenRenderPlan.CompanionCreative.NONE,
        )
    }

    /**
     * Returns null when the markup is not parseable VAST or holds no usable Duration. For example,
     * 00:00:15.2 gives 15.2 seconds, which is rounded up to 16, and 1:02:03 gives 3723.
     */
    fun videoDurationSeconds(adMarkup: String): Int? {
        val trimmed = adMarkup.trim()

        // Blank input is not checked separately; it fails to parse, so the call returns null.
        val sanitized = trimmed.replaceFirst(vastVersionPattern, "<VAST version=\"4.0\">")
        val document = parseXml(sanitized) ?: return null
        val root = document.documentElement ?: return null
        if (!root.localNameOrTag().equals("VAST", ignoreCase = true)) return null

        // The first Duration element holding a valid HH:MM:SS(.fff) value wins.
        return ArrayList<Element>().apply {
            collectElementsByName("Duration", this, document.documentElement)
        }.firstNotNullOfOrNull { element ->
            val parts = element.textContent.trim().split(":")
            if (parts.size != 3) return@firstNotNullOfOrNull null

            val hours = parts[0].toIntOrNull() ?: return@firstNotNullOfOrNull null
            val minutes = parts[1].toIntOrNull() ?: return@firstNotNullOfOrNull null
            val seconds = parts[2].toDoubleOrNull() ?: return@firstNotNullOfOrNull null
            // Hours have no upper bound, but minutes and seconds must stay below 60. A value such
            // as 00:75:00 is therefore rejected, and the search moves on to the next Duration.
            if (hours < 0 || minutes < 0 || minutes >= 60 || seconds < 0.0 || seconds >= 60.0) {
                return@firstNotNullOfOrNull null
            }

            val totalSeconds = hours * 3600.0 + minutes * 60.0 + seconds
            // Kotlin's Double.toInt clamps, so a huge hour count gives Int.MAX_VALUE instead of
            // wrapping around.
            ceil(totalSeconds).toInt()
        }
    }

    /**
     * Scans the named elements in document order and returns the first one that carries a
     * non-blank resource. Within one element, HTMLResource beats IFrameResource, which beats
     * StaticResource. html is a full page for standalone display, while embedHtml is the bare
     * fragment that buildLayeredHtml nests inside its layers.
     */
    private fun findCreative(
        document: Document,
        name: String,
    ): DisplayResource? {
        val elements = ArrayList<Element>().apply { collectElementsByName(name, this, document.documentElement) }
        for (element in elements) {
            // Missing attributes read as empty strings, so width and height become null and the
            // caller's size applies.
            val width = element.getAttribute("width").toIntOrNull()
            val height = element.getAttribute("height").toIntOrNull()
            val htmlResource = findElementText(element, "HTMLResource")?.takeIf { it.isNotBlank() }
            if (htmlResource != null) {
                return DisplayResource(
                    html = htmlResource,
                    embedHtml = htmlResource,
                    width = width,
                    height = height,
                    primary = DaroFullscreenRenderPlan.PrimaryCreative.HTML,
                    iframe = false,
                )
            }
            val iframeResource = findElementText(element, "IFrameResource")?.takeIf { it.isNotBlank() }
            if (iframeResource != null) {
                // The IFrameResource text is treated as a URL and placed, escaped, into the
                // iframe's src.
                val iframeHtml = wrapIframe(iframeResource)
                return DisplayResource(
                    html = wrapInHtmlPage(iframeHtml),
                    embedHtml = iframeHtml,
                    width = width,
                    height = height,
                    primary = DaroFullscreenRenderPlan.PrimaryCreative.HTML,
                    iframe = true,
                )
            }
            val imageResource = findElementText(element, "StaticResource")?.takeIf { it.isNotBlank() }
            if (imageResource != null) {
                // CompanionClickThrough is used whenever that element exists, even if its text is
                // empty. NonLinearClickThrough is consulted only when it is absent.
                val clickThrough =
                    findElementText(element, "CompanionClickThrough")
                        ?: findElementText(element, "NonLinearClickThrough")
                val imageHtml = buildImageMarkup(imageResource, clickThrough)
                return DisplayResource(
                    html = wrapInHtmlPage(imageHtml),
                    embedHtml = imageHtml,
                    width = width,
                    height = height,
                    primary = DaroFullscreenRenderPlan.PrimaryCreative.IMAGE,
                    iframe = false,
                )
            }
        }
        return null
    }

    /**
     * Returns the trimmed text of the first matching descendant in depth-first order, or null when
     * there is none. The text of nested children is included.
     */
    private fun findElementText(
        element: Element,
        name: String,
    ): String? {
        val matches = ArrayList<Element>().apply { collectElementsByName(name, this, element) }
        return matches.firstOrNull()?.textContent?.trim()
    }

    /**
     * Walks the tree depth-first and pre-order, appending an element before its descendants, so
     * results follow document order. Names are compared on the local part without case, so
     * Duration, duration and vast:Duration all match Duration.
     */
    private fun collectElementsByName(
        name: String,
        out: ArrayList<Element>,
        element: Element,
    ) {
        if (element.localNameOrTag().equals(name, ignoreCase = true)) {
            out.add(element)
        }
        val children = element.childNodes
        for (index in 0 until children.length) {
            val child = children.item(index)
            if (child is Element) {
                collectElementsByName(name, out, child)
            }
        }
    }

    /**
     * Each Verification element with a non-blank JavaScriptResource yields one entry, in document
     * order. A missing vendor attribute or empty VerificationParameters becomes null.
     */
    private fun findOmidVerificationResources(
        document: Document,
    ): List<DaroFullscreenRenderPlan.OmidVerificationResource> {
        val verifications = ArrayList<Element>().apply { collectElementsByName("Verification", this, document.documentElement) }
        return verifications.mapNotNull { verification ->
            val javaScriptResource = findElementText(verification, "JavaScriptResource")?.trim().orEmpty()
            val vendor = verification.getAttribute("vendor")?.trim()?.ifBlank { null }
            val parameters = findElementText(verification, "VerificationParameters")?.trim()?.ifBlank { null }
            if (javaScriptResource.isBlank()) {
                null
            } else {
                DaroFullscreenRenderPlan.OmidVerificationResource(
                    javaScriptUrl = javaScriptResource,
                    vendor = vendor,
                    verificationParameters = parameters,
                )
            }
        }
    }

    /**
     * Both layers cover the whole page, and only the layer with the active class is visible and
     * clickable. After 5000 ms the script moves that class from the primary layer to the companion
     * layer.
     */
    private fun buildLayeredHtml(
        nonLinear: DisplayResource,
        companion: DisplayResource,
    ): String =
        """
        <html>
          <head>
            <style>
              html, body { margin:0; background:#000; width:100%; height:100%; overflow:hidden; }
              .daro-layer { position:absolute; inset:0; display:flex; align-items:center; justify-content:center; background:#000; opacity:0; pointer-events:none; }
              .daro-layer-active { opacity:1; pointer-events:auto; }
              .daro-layer img { max-width:100%; max-height:100%; object-fit:contain; }
              .daro-layer iframe { width:100%; height:100%; border:0; }
            </style>
          </head>
          <body>
            <div id="daro-primary" class="daro-layer daro-layer-active">${nonLinear.embedHtml}</div>
            <div id="daro-companion" class="daro-layer">${companion.embedHtml}</div>
            <script>
              setTimeout(function() {
                var primary = document.getElementById('daro-primary');
                var companion = document.getElementById('daro-companion');
                if (primary && companion) {
                  primary.className = 'daro-layer';
                  companion.className = 'daro-layer daro-layer-active';
                }
              }, 5000);
            </script>
          </body>
        </html>
    """.trimIndent()

    /**
     * Centres the fragment on a black page that fills the viewport.
     */
    private fun wrapInHtmlPage(body: String): String =
        """
        <html>
          <body style="margin:0;background:#000;width:100vw;height:100vh;display:flex;align-items:center;justify-content:center;">
            $body
          </body>
        </html>
    """.trimIndent()

    private fun wrapIframe(url: String): String =
        "<iframe src=\"${escapeXml(url)}\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>"

    private fun buildImageMarkup(
        imageUrl: String,
        clickThrough: String?,
    ): String {
        val img = "<img src=\"${escapeXml(imageUrl)}\" style=\"max-width:100%;max-height:100%;object-fit:contain;\" />"
        return if (!clickThrough.isNullOrBlank()) {
            "<a href=\"${escapeXml(clickThrough)}\">$img</a>"
        } else {
            img
        }
    }

    private fun isImageUrl(markup: String): Boolean {
        val lower = markup.lowercase()
        val clean = lower.substringBefore("#").substringBefore("?")
        val isHttp = lower.startsWith("http://") || lower.startsWith("https://")
        return isHttp && (
            clean.endsWith(".png") ||
                clean.endsWith(".jpg") ||
                clean.endsWith(".jpeg") ||
                clean.endsWith(".gif") ||
                clean.endsWith(".webp")
        )
    }

    /**
     * Each feature flag is set inside its own runCatching, so a parser that lacks it still parses.
     * Any parse error makes the whole call return null. Namespace awareness fills localName, which
     * localNameOrTag reads first.
     */
    private fun parseXml(xml: String): Document? =
        runCatching {
            val factory = DocumentBuilderFactory.newInstance()
            runCatching {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            }
            runCatching {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            factory.isNamespaceAware = true
            factory.isExpandEntityReferences = false

            val builder = factory.newDocumentBuilder()
            builder.parse(InputSource(StringReader(xml)))
        }.getOrNull()

    /**
     * & is replaced first so that the entities added by the later replacements are not escaped
     * twice. For example, a&"b becomes a&amp;&quot;b.
     */
    private fun escapeXml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    private data class DisplayResource(
        val html: String,
        val embedHtml: String,
        val width: Int?,
        val height: Int?,
        val primary: DaroFullscreenRenderPlan.PrimaryCreative,
        val iframe: Boolean,
    )

    /**
     * When no local name is available, the prefix is dropped from the tag, so vast:MediaFile
     * compares as MediaFile.
     */
    private fun Element.localNameOrTag(): String = localName ?: tagName.substringAfter(":")
}
