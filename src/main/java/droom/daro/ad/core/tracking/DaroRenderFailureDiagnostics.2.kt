package droom.daro.ad.core.tracking

import droom.daro.ad.core.tracking.failureReasons
import droom.daro.ad.core.tracking.failureStages
import droom.daro.ad.core.tracking.diagnosticsJson
import droom.daro.ad.core.tracking.sanitizeMessage
import droom.daro.ad.core.tracking.truncateUtf8
import java.net.SocketTimeoutException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import org.prebid.mobile.daro.DaroRenderException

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
    /**
     * Builds the JSON payload with every free-text field sanitized and capped, keeping the whole
     * UTF-8 payload within 2,048 bytes.
     */
    fun serialize(): String {
        val sanitizedMessage = errorMessage?.let { sanitizeMessage(it) }
        var messageToSerialize = sanitizedMessage?.let { truncateUtf8(it, 512) }
        // Reason and stage are limited to the known sets, so free text from an exception never
        // reaches these fields.
        val safeReason = if (reason in failureReasons) reason else "unknown"
        val safeStage = if (stage in failureStages) stage else "unknown"
        val safeErrorType = errorType?.let { truncateUtf8(sanitizeMessage(it), 128) }
        val safeErrorDomain = errorDomain?.let { truncateUtf8(sanitizeMessage(it), 128) }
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
                        // Null rather than false keeps the field out of the payload when nothing
                        // was cut, provided the encoder omits nulls.
                        null
                    }
            )
        return try {
            var json = diagnosticsJson.encodeToString(diagnostics)
            // Halve the message until the payload fits the size limit.
            while (json.toByteArray(Charsets.UTF_8).size > 2_048) {
                val currentMessage = messageToSerialize
                // With no message left to shrink, the loop cannot make progress, so it stops and
                // the size check below falls back to the minimal form.
                if (currentMessage.isNullOrEmpty()) {
                    break
                }
                // Halving by bytes, not chars, so each pass at least halves the encoded size; e.g.
                // a 900-byte message is cut to 450 bytes, then 225, until the JSON is at most
                // 2,048 bytes or the message is empty.
                val halfBytes = currentMessage.toByteArray(Charsets.UTF_8).size / 2
                messageToSerialize = truncateUtf8(currentMessage, halfBytes)
                diagnostics =
                    diagnostics.copy(
                        errorMessage = messageToSerialize,
                        errorMessageTruncated = true
                    )
                json = diagnosticsJson.encodeToString(diagnostics)
            }
            if (json.toByteArray(Charsets.UTF_8).size > 2_048) toMinimalJson() else json
        } catch (_: Exception) {
            toMinimalJson()
        }
    }

    /**
     * Fallback payload with only reason, stage and error code, used when the full payload stays
     * over 2,048 bytes or encoding throws.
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
