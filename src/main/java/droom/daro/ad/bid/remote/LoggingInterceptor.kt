/*
 * OkHttp interceptor that passes requests through untouched unless debug mode is on. In debug mode
 * it logs the request line, content type, length and body, then the response status, URL and
 * elapsed time, plus up to 64 KiB of response body. A failure is logged with its elapsed time and
 * rethrown. Bodies are redacted and chunked before logging.
 */
package droom.daro.ad.bid.remote

import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.debug.DaroRuntimeDebugHooks
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

internal object LoggingInterceptor : Interceptor {
    /**
     * Writes the body into a fresh buffer and decodes it as UTF-8. If that throws, a placeholder
     * naming the exception class is logged instead of failing the request.
     */
    private fun RequestBody.readRequestBody(): String =
        try {
            Buffer().use { buffer ->
                writeTo(buffer)
                buffer.readUtf8()
            }
        } catch (t: Exception) {
            "unreadable request body: ${t::class.java.simpleName}"
        }

    // Redacts the message, then logs it in numbered 3000-character chunks.
    private fun logLongMessage(tag: String, message: String) {
        val redacted = DaroRuntimeDebugHooks.redactHttpMessage(message)
        redacted.chunked(3000).forEachIndexed { index, part ->
            DaroRuntimeDebugHooks.httpDebug("$tag[$index] $part")
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!DaroLogger.isDebugMode()) {
            return chain.proceed(chain.request())
        }

        val request = chain.request()
        val startTime = System.nanoTime()

        DaroRuntimeDebugHooks.httpDebug("--> ${request.method} ${request.url}")

        request.body?.let { body ->
            val contentType = body.contentType()
            // contentLength may throw, in which case it is reported as unknown.
            val contentLength =
                try {
                    body.contentLength().toString()
                } catch (t: Exception) {
                    "unknown"
                }

            DaroRuntimeDebugHooks.httpDebug("--> content-type=$contentType, content-length=$contentLength")

            logLongMessage(
                tag = "--> body",
                message = body.readRequestBody(),
            )
        }

        return try {
            val response = chain.proceed(request)
            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)

            DaroRuntimeDebugHooks.httpDebug(
                "<-- ${response.code} ${response.message} ${request.url} (${tookMs}ms)",
            )

            // peekBody copies at most 64 * 1024 = 65536 bytes and leaves the real body unconsumed
            // for the caller. Blank bodies are not logged.
            response.peekBody(64 * 1024).string()
                .takeIf { it.isNotBlank() }
                ?.let { body ->
                    logLongMessage(
                        tag = "<-- body",
                        message = body,
                    )
                }

            response
        } catch (t: Exception) {
            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
            DaroRuntimeDebugHooks.httpError(
                "<-- HTTP FAILED ${request.url} (${tookMs}ms): ${t::class.java.simpleName}: ${t.message}",
            )
            throw t
        }
    }
}
