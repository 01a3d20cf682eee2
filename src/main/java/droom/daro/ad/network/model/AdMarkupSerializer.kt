/*
 * Converts ad markup between JSON and the DaroAdResponse.AdMarkup variants Banner, Video and
 * Native. Encoding writes banner HTML and video VAST text as bare JSON strings, and writes native
 * markup as an object under a "native" key. Decoding reads the raw JsonElement and passes it to
 * parseAdMarkup, which sorts strings into VAST, embedded JSON or HTML. It hands any object to
 * parseAdMarkupObject, which picks the variant by key. Both directions cast to JsonEncoder or
 * JsonDecoder, so they work only with a kotlinx Json format.
 */
package droom.daro.ad.network.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AdMarkupSerializer : KSerializer<DaroAdResponse.AdMarkup> {

    /**
     * The descriptor declares no elements because the JSON shape is built by hand, so it only
     * names the type.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AdMarkup")

    override fun serialize(encoder: Encoder, value: DaroAdResponse.AdMarkup) {
        // With any non-JSON format, such as CBOR or ProtoBuf, this cast throws ClassCastException
        // before anything is written.
        val jsonOutput = encoder as JsonEncoder

        when (value) {
            is DaroAdResponse.AdMarkup.Banner -> {
                jsonOutput.encodeString(value.html)
            }
            is DaroAdResponse.AdMarkup.Video -> {
                jsonOutput.encodeString(value.vastXml)
            }
            is DaroAdResponse.AdMarkup.Native -> {
                // For native, we serialize it as an object with "native" key
                val nativeJson = buildJsonObject {
                    // The payload uses the encoder's own Json instance, so its naming and default
                    // settings match the surrounding document.
                    put("native", jsonOutput.json.encodeToJsonElement(value.nativeAd))
                }
                jsonOutput.encodeJsonElement(nativeJson)
            }
        }
    }

    override fun deserialize(decoder: Decoder): DaroAdResponse.AdMarkup {
        val jsonInput = decoder as JsonDecoder
        // Reading the whole element first lets the same field hold either a string or an object.
        val jsonElement = jsonInput.decodeJsonElement()

        return parseAdMarkup(jsonElement, jsonInput.json)
    }

    /**
     * Strings are checked for VAST first, then parsed as JSON text, and only an object found
     * inside the text is matched by key. A JSON number or array in the text, or text that fails to
     * parse, becomes a Banner holding the untrimmed string. For example, "  <VAST>…" gives a Video
     * without the leading spaces, "{\"banner\":{\"html\":\"<div/>\"}}" gives Banner("<div/>"), and
     * "42" gives Banner("42").
     */
    internal fun parseAdMarkup(element: JsonElement, json: Json): DaroAdResponse.AdMarkup {
        return when (element) {
            is JsonObject -> {
                // Object format - check if it's Native or has structured video/banner
                parseAdMarkupObject(element, element.toString(), json)
            }

            is JsonPrimitive -> {
                if (element.isString) {
                    // String format - VAST XML, nested JSON, or banner HTML
                    val markupString = element.content
                    // The trimmed copy is used only for VAST detection and Video content, while
                    // Banner keeps the original spacing.
                    val trimmedMarkup = markupString.trim()
                    // First check if it's VAST XML (priority)
                    if (isVastMarkup(trimmedMarkup)) {
                        return DaroAdResponse.AdMarkup.Video(trimmedMarkup)
                    }

                    // A string holding a JSON object is decoded as if that object had been
                    // given directly, so its decode errors propagate as they do for an object.
                    val nestedElement = try {
                        // Ordinary HTML usually fails to parse as JSON and lands in the catch
                        // block.
                        json.parseToJsonElement(markupString)
                    } catch (e: Exception) {
                        // If JSON parsing fails, treat as legacy formats
                        return if (isVastMarkup(trimmedMarkup)) {
                            DaroAdResponse.AdMarkup.Video(trimmedMarkup)
                        } else {
                            DaroAdResponse.AdMarkup.Banner(markupString)
                        }
                    }
                    return when (nestedElement) {
                        is JsonObject -> parseAdMarkupObject(nestedElement, markupString, json)

                        // For non-object nested JSON, treat original string as content
                        else -> DaroAdResponse.AdMarkup.Banner(markupString)
                    }
                } else {
                    // This branch is reached by numbers, booleans and JSON null, since JsonNull is
                    // a JsonPrimitive whose isString is false.
                    throw SerializationException("Unknown adMarkup format: $element")
                }
            }

            else -> {
                // Arrays reach this branch.
                throw SerializationException("Unknown adMarkup format: $element")
            }
        }
    }

    /**
     * Keys are tested in the fixed order native, video, banner, so an object with both "native"
     * and "video" decodes as Native. Errors from decoding the native payload propagate to the
     * caller.
     */
    internal fun parseAdMarkupObject(
        obj: JsonObject,
        originalString: String,
        json: Json,
    ): DaroAdResponse.AdMarkup {
        return when {
            obj.containsKey("native") -> {
                val nativeElement = obj["native"]!!
                DaroAdResponse.AdMarkup.Native(
                    json.decodeFromJsonElement(
                        DaroAdResponse.NativeAdMarkup.serializer(),
                        nativeElement
                    )
                )
            }

            obj.containsKey("video") -> {
                // A "video" value that is not an object, including null, makes .jsonObject throw
                // IllegalArgumentException. The inner keys are tried in the order vasttag,
                // vastXml, xml, html, and the first non-null string wins, so
                // {"xml":"<VAST/>","html":"x"} yields "<VAST/>".
                val videoObj = obj["video"]?.jsonObject
                // Handle different video content structures
                val videoXml = if (videoObj != null) {
                    // Check for VAST tag in various possible keys (case-sensitive for exact match)
                    videoObj["vasttag"]?.jsonPrimitive?.contentOrNull
                        ?: videoObj["vastXml"]?.jsonPrimitive?.contentOrNull
                        ?: videoObj["xml"]?.jsonPrimitive?.contentOrNull
                        ?: videoObj["html"]?.jsonPrimitive?.contentOrNull
                        ?: ""
                } else ""
                // The video content is not checked, so missing keys produce a Video with empty
                // text.
                DaroAdResponse.AdMarkup.Video(videoXml)
            }

            obj.containsKey("banner") -> {
                val bannerObj = obj["banner"]?.jsonObject
                // Only "html" is read, and a missing or null value gives an empty Banner.
                val html = bannerObj?.get("html")?.jsonPrimitive?.contentOrNull ?: ""
                DaroAdResponse.AdMarkup.Banner(html)
            }

            else -> {
                // Treat unknown objects as banner markup using the original string
                DaroAdResponse.AdMarkup.Banner(originalString)
            }
        }
    }

    /**
     * The match ignores case. It is true when "<vast" appears anywhere, or when the text starts
     * with "<" and contains both "<ad" and "<linear". So "<Ad id=\"1\"><Linear>" is true, but
     * "<div><ad>" without "<linear" is false.
     */
    private fun isVastMarkup(content: String): Boolean {
        if (content.isEmpty()) return false
        val normalized = content.lowercase()
        return normalized.contains("<vast") ||
                (normalized.startsWith("<") && normalized.contains("<ad") && normalized.contains("<linear"))
    }
}
