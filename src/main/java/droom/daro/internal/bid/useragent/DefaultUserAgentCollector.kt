package droom.daro.internal.bid.useragent

import android.content.Context
import android.webkit.WebSettings

/** Collects the platform's default WebView user agent, or the VM's http.agent when there is none. */
internal class DefaultUserAgentCollector private constructor() {
    /**
     * Any exception from WebSettings falls back to the http.agent property, and a missing property
     * gives an empty string.
     */
    fun collectUserAgent(context: Context): String = try {
        WebSettings.getDefaultUserAgent(context)
    } catch (e: Exception) {
        System.getProperty("http.agent").orEmpty()
    }

    companion object {
        private val instance = DefaultUserAgentCollector()

        fun get(): DefaultUserAgentCollector = instance
    }
}
