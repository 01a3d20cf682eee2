/*
 * Turns raw native ad markup into a NativeAdMarkup model plus the normalized text it came from.
 * Input is trimmed, unwrapped when it is a JSON string holding an object or array, and, if still
 * unparseable, repaired by closing unbalanced brackets. The root must then be an object whose
 * native entry is an object, which is decoded leniently.
 */
package droom.daro.ad.nativead.internal

import droom.daro.ad.network.model.DaroAdResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal object DaroNativeMarkupParser {

    /**
     * Unknown keys are ignored and values that don't fit a field with a default fall back to that
     * default, so loose markup still decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    /**
     * Throws IllegalArgumentException when the root or its native entry is not an object; parse
     * errors from normalization propagate unchanged.
     */
    fun parse(rawMarkup: String): DaroParsedNativeMarkup {
        val normalizedMarkup = normalizeMarkupString(rawMarkup.trim())
        val root = json.parseToJsonElement(normalizedMarkup) as? JsonObject
            ?: throw IllegalArgumentException("Native markup root must be an object")
        val nativePayload = root["native"] as? JsonObject
            ?: throw IllegalArgumentException("Native markup native payload must be an object")
        return DaroParsedNativeMarkup(
            markup = json.decodeFromJsonElement(
                DaroAdResponse.NativeAdMarkup.serializer(),
                nativePayload
            ),
            normalizedMarkup = normalizedMarkup
        )
    }

    private fun normalizeMarkupString(markup: String): String {
        var candidate = markup
        // A failure here only means there is no string wrapper to unwrap; truncated input is
        // handled further down.
        val decodedOnce = runCatching {
            json.parseToJsonElement(markup)
        }.getOrNull()

        // The markup may arrive as a JSON string that wraps the actual object or array.
        if (decodedOnce is JsonPrimitive) {
            val content = decodedOnce.contentOrNull
            if (content != null) {
                val trimmed = content.trim()
                // A wrapped string whose content is not an object or array is left as it was, and
                // the original text is parsed instead.
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    candidate = trimmed
                }
            }
        }

        // A candidate that parses is returned as is; otherwise repair is tried, and if repair is
        // impossible or its result still fails, the first parse error is thrown with any repair
        // error attached as suppressed.
        return runCatching { json.parseToJsonElement(candidate) }
            .map { candidate }
            .recoverCatching { original ->
                val repaired = repairTruncatedJson(candidate) ?: throw original
                runCatching { json.parseToJsonElement(repaired) }.onFailure { repairFailure ->
                    original.addSuppressed(repairFailure)
                    throw original
                }
                repaired
            }
            .getOrThrow()
    }

    // Appends the missing closing brackets of a truncated document; null when it can't be repaired this way.
    private fun repairTruncatedJson(markup: String): String? {
        // Stack of the closers still owed, one per bracket opened outside a string.
        val closers = ArrayDeque<Char>()
        var inString = false
        var escaping = false

        markup.forEach { char ->
            when {
                // The character after a backslash is skipped, so an escaped quote does not end the
                // string.
                inString && escaping -> {
                    escaping = false
                }

                inString && char == '\\' -> {
                    escaping = true
                }

                inString && char == '"' -> {
                    inString = false
                }

                !inString && char == '"' -> {
                    inString = true
                }

                !inString && char == '{' -> {
                    closers.addLast('}')
                }

                !inString && char == '[' -> {
                    closers.addLast(']')
                }

                !inString && char == '}' -> {
                    // A closer that does not match the innermost open bracket means the text is
                    // not just truncated, so no repair is offered.
                    if (closers.removeLastOrNull() != '}') return null
                }

                !inString && char == ']' -> {
                    if (closers.removeLastOrNull() != ']') return null
                }
            }
        }

        // An unterminated string cannot be closed by adding brackets, and with nothing left open,
        // missing brackets are not the problem.
        if (inString || closers.isEmpty()) return null

        // Closers are appended innermost first, so {"a":[1,2 becomes {"a":[1,2]}.
        return buildString {
            append(markup)
            while (closers.isNotEmpty()) {
                append(closers.removeLast())
            }
        }
    }
}
