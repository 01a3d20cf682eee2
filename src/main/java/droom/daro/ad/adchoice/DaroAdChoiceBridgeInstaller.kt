package droom.daro.ad.adchoice

import android.webkit.WebView

/** Installs and removes the bridge through which the AdChoice page can close its screen. */
internal interface DaroAdChoiceBridgeInstaller {
    /**
     * The Boolean tells whether the bridge was installed. onClose runs when the page asks to
     * close.
     */
    fun install(webView: WebView, origin: DaroAdChoiceOrigin, onClose: () -> Unit): Boolean

    fun remove(webView: WebView)

    fun injectFacade(webView: WebView)
}
