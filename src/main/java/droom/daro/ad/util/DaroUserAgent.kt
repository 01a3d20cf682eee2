package droom.daro.ad.util

import android.content.Context
import android.os.Build
import droom.daro.internal.bid.useragent.DefaultUserAgentCollector

/**
 * Generates and caches an Android-compatible User-Agent string for runtime SDK use. Priority:
 * 1. Collector result
 * 2. Bare Android fallback: Mozilla/5.0 (Linux; U; Android {version}; {manufacturer} {model})
 */
class DaroUserAgent(
    private val collect: (Context) -> String = { ctx ->
        DefaultUserAgentCollector.get().collectUserAgent(ctx)
    },
    private val osVersion: String = Build.VERSION.RELEASE,
    private val manufacturer: String = Build.MANUFACTURER,
    private val model: String = Build.MODEL
) {
    private var cachedUserAgent: String? = null

    @Synchronized
    fun get(context: Context): String {
        cachedUserAgent?.let { return it }
        var ua = try {
            collect(context.applicationContext)
        } catch (e: Exception) {
            ""
        }
        // A failed collection, an empty result or one marked UNAVAILABLE all fall back to the bare
        // Android form.
        if (ua.isEmpty() || ua.contains("UNAVAILABLE")) {
            // Avoids repeating the brand when the model already starts with it, so the result
            // reads like "Pixel 7" instead of "Google Google Pixel 7".
            val device = if (model.startsWith(manufacturer, ignoreCase = true)) {
                model.replaceFirstChar { it.uppercaseChar() }
            } else {
                "${manufacturer.replaceFirstChar { it.uppercaseChar() }} $model"
            }
            ua = "Mozilla/5.0 (Linux; U; Android $osVersion; $device)"
        }
        // Replace control and non-ASCII characters so the value is safe as an HTTP header
        val sanitized = ua.map { c -> if (c in ' '..'~') c else '?' }.joinToString("").trim()
        // The first result is kept for the object's lifetime, so later calls never collect again.
        cachedUserAgent = sanitized
        return sanitized
    }

    companion object {
        val shared = DaroUserAgent()
    }
}
