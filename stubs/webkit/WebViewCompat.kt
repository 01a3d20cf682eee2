// Stand-in for androidx.webkit's WebViewCompat (the served androidx.webkit 1.4.0 lacks
// addDocumentStartJavaScript, and the build does not depend on androidx.webkit at all): the members
// the SDK calls. addWebMessageListener adds a JavaScript interface object under the given name
// whose postMessage(String) hands the message to the listener on the main thread, with the
// origin of the WebView's current URL as source origin and isMainFrame = true, when that origin
// matches one of the allowed origin rules ("*", "scheme://host[:port]", or a "*." host prefix).
// addDocumentStartJavaScript only records the script: the stand-in has no document-start hook,
// so nothing is evaluated, and its ScriptHandler.remove() does nothing.
package androidx.webkit

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy,
        )
    }

    @JvmStatic
    @SuppressLint("JavascriptInterface")
    fun addWebMessageListener(
        webView: WebView,
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: WebMessageListener,
    ) {
        // The object is exposed to every frame, and the rules are checked only per message;
        // androidx.webkit injects it only into frames whose origin matches.
        webView.addJavascriptInterface(MessageBridge(webView, allowedOriginRules, listener), jsObjectName)
    }

    @JvmStatic
    fun removeWebMessageListener(webView: WebView, jsObjectName: String) {
        webView.removeJavascriptInterface(jsObjectName)
    }

    @JvmStatic
    fun addDocumentStartJavaScript(
        webView: WebView,
        script: String,
        allowedOriginRules: Set<String>,
    ): ScriptHandler = RecordedScript(script, allowedOriginRules)

    private class RecordedScript(
        @Suppress("unused") val script: String,
        @Suppress("unused") val allowedOriginRules: Set<String>,
    ) : ScriptHandler {
        override fun remove() = Unit
    }

    private object NoReply : JavaScriptReplyProxy()

    // Public on the JVM (internal in Kotlin): the WebView calls postMessage by reflection.
    internal class MessageBridge(
        private val webView: WebView,
        private val allowedOriginRules: Set<String>,
        private val listener: WebMessageListener,
    ) {
        private val mainHandler = Handler(Looper.getMainLooper())

        // JavaScript calls this on a WebView background thread; the URL is read on the main thread.
        @JavascriptInterface
        fun postMessage(message: String?) {
            mainHandler.post {
                val origin = originOf(webView.url)
                if (allowedOriginRules.any { rule -> matches(rule, origin) }) {
                    // NoReply cannot post back to the page, unlike the real reply proxy.
                    listener.onPostMessage(webView, WebMessageCompat(message), origin, true, NoReply)
                }
            }
        }
    }

    private fun originOf(url: String?): Uri {
        val uri = url?.let(Uri::parse)
        val scheme = uri?.scheme
        val host = uri?.host
        if (scheme.isNullOrEmpty() || host.isNullOrEmpty()) return Uri.parse("null")
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return Uri.parse("${scheme.lowercase()}://${host.lowercase()}$port")
    }

    private fun matches(rule: String, origin: Uri): Boolean {
        if (rule == "*") return true
        val allowed = Uri.parse(rule)
        val scheme = origin.scheme ?: return false
        val host = origin.host ?: return false
        val allowedHost = allowed.host ?: return false
        if (!scheme.equals(allowed.scheme, ignoreCase = true)) return false
        val hostMatches = if (allowedHost.startsWith("*.")) {
            host.endsWith(allowedHost.substring(1), ignoreCase = true)
        } else {
            host.equals(allowedHost, ignoreCase = true)
        }
        return hostMatches && portOf(origin) == portOf(allowed)
    }

    private fun portOf(uri: Uri): Int = when {
        uri.port != -1 -> uri.port
        "https".equals(uri.scheme, ignoreCase = true) -> 443
        "http".equals(uri.scheme, ignoreCase = true) -> 80
        else -> -1
    }
}
