/*
 * Listens for messages posted by the AdChoice page and closes its screen only when
 * DaroAdChoiceMessagePolicy accepts the message for this origin.
 */
package droom.daro.internal.bid.adchoice

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import droom.daro.ad.adchoice.DaroAdChoiceMessagePolicy
import droom.daro.ad.adchoice.DaroAdChoiceOrigin

/** Closes the AdChoice screen when the page posts a message the policy accepts. */
internal class DaroAdChoiceMessageListener(
    private val origin: DaroAdChoiceOrigin,
    private val onClose: () -> Unit,
) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // The policy sees the expected origin, the sender's origin, whether it is the main frame,
        // the data and the page's current URL; rejected messages are dropped silently.
        if (DaroAdChoiceMessagePolicy.accepts(origin, sourceOrigin, isMainFrame, message.data, view.url)) {
            onClose()
        }
    }
}
