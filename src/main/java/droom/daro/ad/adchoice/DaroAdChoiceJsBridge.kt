/*
 * Installs a close bridge into a WebView: a web message listener named OBJECT_NAME, limited to the
 * campaign origin, and, where document-start scripts are supported, a script that builds
 * window.DaroAdChoice.close on top of it. The handler map records which WebViews got that script,
 * so injectFacade evaluates it by hand only for the others, and remove undoes both parts.
 */
package droom.daro.ad.adchoice

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import droom.daro.internal.bid.adchoice.DaroAdChoiceMessageListener
import java.util.WeakHashMap

// WebMessageListener로 캠페인 origin에만 닫기 브리지를 설치한다.
// WebMessageListener를 지원하지 않는 WebView에는 브리지를 설치하지 않는다.
internal object DaroAdChoiceJsBridge : DaroAdChoiceBridgeInstaller {
    const val OBJECT_NAME = "DaroAdChoiceBridge"
    /**
     * The script stops early if the facade already exists or the bridge object is absent, so a
     * second run leaves the first facade in place.
     */
    const val FACADE_SCRIPT =
        "(function(){if(window.DaroAdChoice)return;var b=window.$OBJECT_NAME;if(!b)return;" +
            "window.DaroAdChoice={close:function(){b.postMessage('close');}};})();"
    /**
     * Weak keys keep this map from holding a WebView alive once nothing else references it.
     */
    private val scriptHandlers = WeakHashMap<WebView, ScriptHandler>()

    override fun install(webView: WebView, origin: DaroAdChoiceOrigin, onClose: () -> Unit): Boolean =
        try {
            // Returns false without changing the WebView, so the caller learns that no bridge
            // exists.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) false
            else {
                WebViewCompat.addWebMessageListener(
                    webView,
                    OBJECT_NAME,
                    setOf(origin.rule),
                    DaroAdChoiceMessageListener(origin, onClose)
                )
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // 파사드 스크립트는 캠페인 origin 문서에만 주입한다.
                    val scriptOrigins: Set<String> = setOf(origin.rule)
                    scriptHandlers[webView] = WebViewCompat.addDocumentStartJavaScript(
                        webView,
                        FACADE_SCRIPT,
                        scriptOrigins
                    )
                }
                true
            }
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }

    override fun remove(webView: WebView) {
        try {
            // Dropping the handler also makes later injectFacade calls on this WebView fall back
            // to evaluateJavascript.
            scriptHandlers.remove(webView)?.remove()
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(webView, OBJECT_NAME)
            }
        } catch (e: Exception) {
            // best-effort cleanup
        } catch (e: LinkageError) {
            // best-effort cleanup
        }
    }

    override fun injectFacade(webView: WebView) {
        // document-start 스크립트가 등록되지 않은 WebView에만 직접 주입한다.
        if (!scriptHandlers.containsKey(webView)) {
            webView.evaluateJavascript(FACADE_SCRIPT, null)
        }
    }
}
