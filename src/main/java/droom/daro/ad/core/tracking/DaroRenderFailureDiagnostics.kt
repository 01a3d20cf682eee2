/*
 * Turns a failed ad render into a small JSON diagnostics record whose text is scrubbed and whose
 * size is bounded. from maps an exception and its cause into the data class. serialize limits
 * reason and stage to fixed sets and cleans each text field with sanitizeMessage. It then cuts
 * those fields by UTF-8 byte count with truncateUtf8 and shrinks the message until the JSON is at
 * most 2048 bytes. When that is not enough, or when encoding fails, it falls back to
 * toMinimalJson. Both encoders share diagnosticsJson.
 */
package droom.daro.ad.core.tracking

import java.net.SocketTimeoutException
import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.prebid.mobile.daro.DaroRenderException

/**
 * Any reason not in this set is written as "unknown" by serialize and toMinimalJson.
 */
internal val failureReasons = setOf(
    "network_timeout", "http_error", "invalid_vast", "no_supported_media",
    "media_too_large", "invalid_media_response", "player_error", "preparation_timeout", "unknown"
)

internal val failureStages = setOf(
    "vast_wrapper", "vast_parse", "media_head", "media_download", "player_prepare", "unknown"
)

internal val diagnosticsJson = Json {
    // Defaults are encoded, so reason and stage always appear; null fields are left out, so a null
    // truncation flag produces no key.
    encodeDefaults = true
    explicitNulls = false
}

private val urlPattern = Regex("""(?i)[a-z][a-z0-9+.-]*:(?://|/)[^\s<>"']+""")

fun sanitizeMessage(message: String): String {
    // Clipping first bounds the work done by every later step.
    val clipped = message.take(8_192)
    // Replace unpaired surrogates with the replacement character.
    val wellFormed = buildString {
        var index = 0
        while (index < clipped.length) {
            val ch = clipped[index]
            // A valid high-low pair is copied as-is; a lone high or lone low surrogate becomes
            // U+FFFD.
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
            // A URL with an authority is reduced to its host; one with no host, such as
            // "file:/tmp/x", or one that fails to parse becomes "[url]".
            URI(match.value).host
        } catch (e: Exception) {
            null
        }
        // Afterwards every control character in the result, tabs included, is turned into a space.
        host ?: "[url]"
    }.map { if (it.isISOControl()) ' ' else it }.joinToString("")
}

/**
 * Counts each code point by its UTF-8 length and stops before the first one that would pass
 * maxBytes, so a surrogate pair is never split. For "aé€" with maxBytes 4 the count is 1 + 2 = 3;
 * "€" needs 3 more, so the result is "aé". A maxBytes of zero or less gives "".
 */
fun truncateUtf8(value: String, maxBytes: Int): String {
    var bytes = 0
    var index = 0
    while (index < value.length) {
        val codePoint = value.codePointAt(index)
        val size = when {
            codePoint <= 0x7F -> 1
            codePoint <= 0x7FF -> 2
            codePoint <= 0xFFFF -> 3
            else -> 4
        }
        if (bytes + size > maxBytes) break
        bytes += size
        index += Character.charCount(codePoint)
    }
    return value.substring(0, index)
}

/**
 * sourceMessageTruncated is never serialized; it only carries the fact that from clipped a source
 * message into errorMessageTruncated.
 */
@Serializable
data class DaroRenderFailureDiagnostics(
    val reason: String = "unknown",
    val stage: String = "unknown",
    @SerialName("elapsed_ms") val elapsedMs: Long? = null,
    @SerialName("error_type") val errorType: String? = null,
    @SerialName("error_domain") val errorDomain: String? = null,
    @SerialName("error_code") val errorCode: Int? = null,
    @SerialName("http_status") val httpStatus: Int? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("error_message_truncated") val errorMessageTruncated: Boolean? = null,
    @Transient val sourceMessageTruncated: Boolean = false
) {
    fun serialize(): String {
        val sanitizedMessage = errorMessage?.let { sanitizeMessage(it) }
        // The message is limited to 512 bytes, while type and domain are limited to 128 each.
        var messageToSerialize = sanitizedMessage?.let { truncateUtf8(it, 512) }
        val safeReason = if (reason in failureReasons) reason else "unknown"
        val safeStage = if (stage in failureStages) stage else "unknown"
        val safeErrorType = errorType?.let { truncateUtf8(sanitizeMessage(it), 128) }
        val safeErrorDomain = errorDomain?.let { truncateUtf8(sanitizeMessage(it), 128) }
        // The truncation flag passed in is ignored and recomputed. It becomes true when the byte
        // cut changed the message, when from clipped a source, or when the raw message exceeded
        // 8192 chars; otherwise it is null and the key is omitted.
        var diagnostics =
            copy(
                reason = safeReason,
                stage = safeStage,
                errorType = safeErrorType,
                errorDomain = safeErrorDomain,
                errorMessage = messageToSerialize,
                errorMessageTruncated =
                    if (
                        messageToSerialize != sanitizedMessage ||
                        sourceMessageTruncated ||
                        (errorMessage?.length ?: 0) > 8192
                    ) {
                        true
                    } else {
                        null
                    }
            )
        return try {
            var json = diagnosticsJson.encodeToString(diagnostics)
            // Halve the message until the payload fits the size limit.
            while (json.toByteArray(Charsets.UTF_8).size > 2_048) {
                val currentMessage = messageToSerialize
                if (currentMessage.isNullOrEmpty()) {
                    break
                }
                // Each pass halves the message's byte size, for example 512 to 256 to 128. One
                // byte halves to zero, which yields "", so the loop ends.
                val halfBytes = currentMessage.toByteArray(Charsets.UTF_8).size / 2
                messageToSerialize = truncateUtf8(currentMessage, halfBytes)
                diagnostics =
                    diagnostics.copy(
                        errorMessage = messageToSerialize,
                        errorMessageTruncated = true
                    )
                json = diagnosticsJson.encodeToString(diagnostics)
            }
            // The message alone may not be enough to shrink the payload, since other fields also
            // take up space.
            if (json.toByteArray(Charsets.UTF_8).size > 2_048) toMinimalJson() else json
        } catch (_: Exception) {
            toMinimalJson()
        }
    }

    /**
     * Keeps only reason, stage and errorCode; every other field is null and therefore omitted.
     */
    fun toMinimalJson(): String {
        val minimal =
            DaroRenderFailureDiagnostics(
                reason = if (reason in failureReasons) reason else "unknown",
                stage = if (stage in failureStages) stage else "unknown",
                errorCode = errorCode
            )
        return diagnosticsJson.encodeToString(minimal)
    }

    companion object {
        /**
         * Builds diagnostics from an exception, which may be null, in which case only elapsedMs is
         * set. The joined message has the form "source; caused by: cause"; it becomes null when
         * neither message exists or both are empty.
         */
        @Suppress("MagicNumber")
        fun from(error: Exception?, elapsedMs: Long?): DaroRenderFailureDiagnostics {
            val daroException =
                error as? DaroRenderException
            val originalCause = error?.cause
            val truncatedSourceMessage =
                error?.message?.take(8_192)
            val truncatedCauseMessage =
                originalCause?.message?.take(8_192)?.takeUnless {
                    it == error?.message
                }
            val joinedMessage =
                listOfNotNull(truncatedSourceMessage, truncatedCauseMessage)
                    .joinToString(separator = "; caused by: ")
                    .ifEmpty { null }

            // The reason comes from a DaroRenderException, or is "network_timeout" for a
            // SocketTimeoutException, or else "unknown". errorType names the cause's class when a
            // cause exists.
            return DaroRenderFailureDiagnostics(
                reason = daroException?.reason
                    ?: if (error is SocketTimeoutException) {
                        "network_timeout"
                    } else {
                        "unknown"
                    },
                stage = daroException?.stage ?: "unknown",
                elapsedMs = elapsedMs,
                errorType = (originalCause ?: error)?.javaClass?.simpleName,
                errorDomain = daroException?.errorDomain,
                errorCode = daroException?.errorCode,
                httpStatus = daroException?.httpStatus,
                errorMessage = joinedMessage,
                errorMessageTruncated = null,
                sourceMessageTruncated =
                    (error?.message?.length ?: 0) > 8_192 ||
                        (originalCause?.message?.length ?: 0) > 8_192
            )
        }
    }
}
