/*
 * Builds the AdChoice screen only for URLs DaroAdChoiceOrigin accepts, and wires its WebView to a
 * client and a bridge that share the screen's dismiss. Every way out, whether dialog dismissal,
 * the client or the bridge, runs that same dismiss, which tears down once.
 */
package droom.daro.ad.adchoice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.webkit.WebView

/**
 * The AdChoice screen: a full-screen dialog with a locked-down WebView on the ad's https AdChoice
 * URL. Back, a lost render process or the page's close message dismiss it.
 */
internal class DaroAdChoiceDialogFactory(
    private val bridge: DaroAdChoiceBridgeInstaller = DaroAdChoiceJsBridge,
) : DaroAdChoiceScreenFactory {
    /**
     * A URL whose origin cannot be derived yields no screen.
     */
    override fun create(activity: Activity, url: String, onDismissed: () -> Unit): DaroAdChoiceScreen? {
        val origin = DaroAdChoiceOrigin.of(url) ?: return null
        return Screen(activity, url, origin, onDismissed)
    }

    private inner class Screen(
        activity: Activity,
        private val url: String,
        origin: DaroAdChoiceOrigin,
        private val onDismissed: () -> Unit,
    ) : DaroAdChoiceScreen {
        private val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        private val webView = WebView(activity)
        /**
         * Set before teardown, so the OnDismissListener fired by dialog.dismiss() re-enters
         * dismiss and returns at once.
         */
        private var dismissed = false

        /**
         * Client and bridge are in place before show() loads the URL.
         */
        init {
            configure(webView)
            webView.webViewClient = DaroAdChoiceWebViewClient(origin, ::dismiss, bridge::injectFacade)
            bridge.install(webView, origin, ::dismiss)
            dialog.setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            dialog.setOnDismissListener { dismiss() }
        }

        override fun show() {
            webView.loadUrl(url)
            dialog.show()
        }

        /**
         * The bridge goes first, the WebView is destroyed after leaving its parent, and
         * onDismissed runs last.
         */
        override fun dismiss() {
            if (dismissed) return
            dismissed = true
            bridge.remove(webView)
            if (dialog.isShowing) dialog.dismiss()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
            onDismissed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configure(webView: WebView) {
        webView.settings.apply {
            // JavaScript is on for the page's close message; file, content, geolocation and popup
            // access stay off.
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setGeolocationEnabled(false)
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
    }
}
