package droom.daro.ad.core.tracking

import java.net.URI
import kotlinx.serialization.json.Json

internal val failureReasons = setOf(
    "network_timeout", "http_error", "invalid_vast", "no_supported_media",
    "media_too_large", "invalid_media_response", "player_error", "preparation_timeout", "unknown"
)

internal val failureStages = setOf(
    "vast_wrapper", "vast_parse", "media_head", "media_download", "player_prepare", "unknown"
)

internal val diagnosticsJson = Json {
    encodeDefaults = true
    explicitNulls = false
}

private val urlPattern = Regex("""(?i)[a-z][a-z0-9+.-]*:(?://|/)[^\s<>"']+""")

fun sanitizeMessage(message: String): String {
    // Clipping happens before the surrogate repair, so a pair cut at the end becomes a replacement
    // character.
    val clipped = message.take(8_192)
    // Replace unpaired surrogates with the replacement character.
    val wellFormed = buildString {
        var index = 0
        while (index < clipped.length) {
            val ch = clipped[index]
            if (ch.isHighSurrogate() && index + 1 < clipped.length && clipped[index + 1].isLowSurrogate()) {
                append(ch)
                append(clipped[index + 1])
                index += 2
            } else {
                append(if (ch.isSurrogate()) '\uFFFD' else ch)
                index++
            }
        }
    }
    // Drop everything from the first markup tag and any stack trace lines.
    val joined = wellFormed.substringBefore('<')
        .lineSequence()
        .takeWhile { !it.trimStart().startsWith("at ") && !it.trimStart().startsWith("Caused by:") }
        .joinToString(" ")
    // Keep only the host of embedded URLs.
    return urlPattern.replace(joined) { match ->
        val host = try {
            // A URL that URI cannot parse, or one with no host, such as "file:/x", becomes
            // "[url]".
            URI(match.value).host
        } catch (e: Exception) {
            null
        }
        host ?: "[url]"
    }.map { if (it.isISOControl()) ' ' else it }.joinToString("")
}

fun truncateUtf8(value: String, maxBytes: Int): String {
    var bytes = 0
    var index = 0
    while (index < value.length) {
        val codePoint = value.codePointAt(index)
        // Byte counts follow UTF-8 widths, so a surrogate pair counts 4 bytes and is never split.
        val size = when {
            codePoint <= 0x7F -> 1
            codePoint <= 0x7FF -> 2
            codePoint <= 0xFFFF -> 3
            else -> 4
        }
        // Stops at the first code point that would overflow; with maxBytes 0 the result is empty.
        if (bytes + size > maxBytes) break
        bytes += size
        index += Character.charCount(codePoint)
    }
    return value.substring(0, index)
}
