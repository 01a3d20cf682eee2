// Stand-in for androidx.webkit's WebViewFeature (the served androidx.webkit 1.4.0 lacks
// DOCUMENT_START_SCRIPT, and the build does not depend on androidx.webkit at all): the two feature
// names the SDK asks about. Only the message listener is supported, so the bridge injects its
// facade script itself when a trusted page loads.
package androidx.webkit

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean =
        feature == WEB_MESSAGE_LISTENER
}
