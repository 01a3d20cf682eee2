package droom.daro.ad.network.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.StringReader
import java.lang.reflect.Type

class AdMarkupDeserializer : JsonDeserializer<DaroAdResponse.AdMarkup> {

    companion object {
        @JvmStatic
        fun isVastMarkup(markup: String): Boolean {
            if (markup.isEmpty()) return false
            val lowercased = markup.lowercase()
            // Case-insensitive, so "<VAST version=...>" matches. A fragment that starts with "<"
            // and contains both "<ad" and "<linear" is also treated as VAST even without a vast
            // root.
            return lowercased.contains("<vast") || (lowercased.startsWith("<") && lowercased.contains("<ad") && lowercased.contains("<linear"))
        }
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DaroAdResponse.AdMarkup {
        when {
            json.isJsonPrimitive && json.asJsonPrimitive.isString -> {
                val markup = json.asString
                val trimmedContent = markup.trim()

                // Check for VAST before attempting to parse as JSON
                if (isVastMarkup(trimmedContent)) {
                    return DaroAdResponse.AdMarkup.Video(trimmedContent)
                }

                // Attempt to parse as JSON string if it's not VAST
                val parsed = try {
                    // Plain HTML is not valid JSON, so it normally lands in the catch and becomes
                    // a banner. The untrimmed string is parsed and kept for banners, while VAST
                    // keeps the trimmed text.
                    JsonParser().parse(StringReader(markup))
                } catch (e: Exception) {
                    // If JSON handling fails, and it's not VAST, it's probably just an HTML banner.
                    // If it *was* VAST, we would have already returned a Video above.
                    return if (isVastMarkup(trimmedContent)) { // Redundant check
                        DaroAdResponse.AdMarkup.Video(trimmedContent)
                    } else {
                        DaroAdResponse.AdMarkup.Banner(markup)
                    }
                }
                // The key order native, then video, then banner decides which type wins when
                // an object carries several of these keys. As for direct objects, conversion
                // errors propagate to the caller.
                if (parsed.isJsonObject && parsed.asJsonObject.has("native")) {
                    val nativeObj = parsed.asJsonObject.getAsJsonObject("native")
                    return DaroAdResponse.AdMarkup.Native(context.deserialize(nativeObj, DaroAdResponse.NativeAdMarkup::class.java))
                }
                if (parsed.isJsonObject && parsed.asJsonObject.has("video")) {
                    val videoObj = parsed.asJsonObject.getAsJsonObject("video")
                    // Keys are tried in this order. If none is present, the result is a Video
                    // with empty markup rather than an error.
                    val vastXml = videoObj.get("vasttag")?.asString ?:
                                  videoObj.get("vastXml")?.asString ?:
                                  videoObj.get("xml")?.asString ?:
                                  videoObj.get("html")?.asString ?:
                                  ""
                    return DaroAdResponse.AdMarkup.Video(vastXml)
                }
                if (parsed.isJsonObject && parsed.asJsonObject.has("banner")) {
                    val bannerObj = parsed.asJsonObject.getAsJsonObject("banner")
                    val html = bannerObj.get("html")?.asString ?: ""
                    return DaroAdResponse.AdMarkup.Banner(html)
                }
                // If it's not a known ad markup object,
                // treat the original string as a regular HTML banner.
                return DaroAdResponse.AdMarkup.Banner(markup)
            }
            // Direct objects use the same key precedence as the string path, but conversion errors
            // here propagate to the caller.
            json.isJsonObject && json.asJsonObject.has("native") -> {
                val nativeObj = json.asJsonObject.getAsJsonObject("native")
                return DaroAdResponse.AdMarkup.Native(context.deserialize(nativeObj, DaroAdResponse.NativeAdMarkup::class.java))
            }
            json.isJsonObject && json.asJsonObject.has("video") -> {
                val videoObj = json.asJsonObject.getAsJsonObject("video")
                val vastXml = videoObj.get("vasttag")?.asString ?:
                              videoObj.get("vastXml")?.asString ?:
                              videoObj.get("xml")?.asString ?:
                              videoObj.get("html")?.asString ?:
                              ""
                return DaroAdResponse.AdMarkup.Video(vastXml)
            }
            json.isJsonObject && json.asJsonObject.has("banner") -> {
                val bannerObj = json.asJsonObject.getAsJsonObject("banner")
                val html = bannerObj.get("html")?.asString ?: ""
                return DaroAdResponse.AdMarkup.Banner(html)
            }
            json.isJsonPrimitive && json.asJsonPrimitive.isString -> { // Unreachable: string primitives are handled by the first branch
                val markup = json.asString
                if (isVastMarkup(markup.trim())) {
                    return DaroAdResponse.AdMarkup.Video(markup.trim())
                }
                return DaroAdResponse.AdMarkup.Banner(markup)
            }
            else -> {
                // Numbers, booleans, arrays, JSON null and objects without a known key all end
                // here.
                throw JsonParseException("Unknown adMarkup format: $json")
            }
        }
    }
}
