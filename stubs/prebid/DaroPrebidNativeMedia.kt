// Stand-in for the forked Prebid rendering library, which no registry serves: the video of a
// native ad. data is the asset's video.vasttag (VAST XML, or a VAST URL). Each createView returns a
// WebView that plays the VAST video file once the VAST is read (a wrapper is followed on a
// background thread) and then reports loaded(), or failed() when there is no playable file. A tap
// opens the ClickThrough (ACTION_VIEW), fires ClickTracking and reports click(). Callbacks arrive
// on the main thread and stop once destroyView has run for that view.
package org.prebid.mobile.daro

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.util.IdentityHashMap

class DaroPrebidNativeMedia internal constructor(
    val data: String,
) {
    interface Listener {
        fun loaded() {}

        fun failed() {}

        fun click() {}
    }

    private class Session(val listener: Listener) {
        var creative: StubVastCreative? = null
        var cancelled = false
    }

    private val handler = Handler(Looper.getMainLooper())
    private val sessions = IdentityHashMap<View, Session>()

    fun createView(context: Context): View = createView(context, object : Listener {})

    fun createView(context: Context, listener: Listener): View {
        val session = Session(listener)
        val view = StubSupport.createAdWebView(context) { url -> StubSupport.openUrl(context, url) }
        view.setBackgroundColor(Color.BLACK)
        view.reportTaps {
            if (session.cancelled) return@reportTaps
            session.creative?.let {
                StubSupport.openUrl(context, it.clickThrough)
                StubSupport.fireUrls(it.clickTrackingUrls)
            }
            listener.click()
        }
        sessions[view] = session
        StubVast.resolve(
            data,
            handler,
            onSuccess = { creative ->
                if (!session.cancelled) {
                    session.creative = creative
                    view.loadDataWithBaseURL(
                        null,
                        StubSupport.videoPage(creative.mediaUrl, muted = true, loop = true),
                        "text/html",
                        "UTF-8",
                        null,
                    )
                    listener.loaded()
                }
            },
            onFailure = { if (!session.cancelled) listener.failed() },
        )
        return view
    }

    fun destroyView(view: View) {
        val session = sessions.remove(view) ?: return
        session.cancelled = true
        (view as? WebView)?.destroy()
    }
}
