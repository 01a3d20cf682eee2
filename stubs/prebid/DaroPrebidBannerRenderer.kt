// Stand-in for the forked Prebid rendering library, which no registry serves: the banner renderer.
// It puts a WebView with the creative (the HTML markup, or for VAST a page playing the video file)
// into the container, sized in dp, and reports through the listener on the main thread:
// renderStarted, then renderSuccess (or renderFailed on blank or unusable markup), impression once
// the view is attached to a window, and click on each tap.
package org.prebid.mobile.daro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import org.prebid.mobile.api.exceptions.AdException

class DaroPrebidBannerRenderer internal constructor(
    private val context: Context,
    private val container: FrameLayout,
    private val listener: DaroPrebidRenderListener,
) : DaroPrebidRenderHandle {
    private val handler = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    private var attachListener: View.OnAttachStateChangeListener? = null
    private var creative: StubVastCreative? = null
    private var impressionReported = false
    private var destroyed = false

    fun renderHtml(html: String, width: Int, height: Int) {
        if (destroyed) return
        handler.post { if (!destroyed) listener.renderStarted() }
        if (html.isBlank()) {
            fail(AdException("Invalid ad response: the banner markup is blank"))
            return
        }
        showPage(html, width, height)
    }

    fun renderVast(vastXml: String, width: Int, height: Int) {
        if (destroyed) return
        handler.post { if (!destroyed) listener.renderStarted() }
        if (vastXml.isBlank()) {
            fail(AdException("Invalid VAST: the banner markup is blank"))
            return
        }
        StubVast.resolve(
            vastXml,
            handler,
            onSuccess = { resolved ->
                if (!destroyed) {
                    creative = resolved
                    showPage(StubSupport.videoPage(resolved.mediaUrl, muted = true, loop = true), width, height)
                }
            },
            onFailure = { error -> if (!destroyed) listener.renderFailed(error) },
        )
    }

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        removeWebView()
    }

    private fun showPage(page: String, width: Int, height: Int) {
        removeWebView()
        val view = StubSupport.createAdWebView(context) { url -> StubSupport.openUrl(context, url) }
        view.reportTaps { onTap() }
        container.addView(view, FrameLayout.LayoutParams(size(width), size(height), Gravity.CENTER))
        view.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null)
        webView = view
        handler.post {
            if (destroyed || webView !== view) return@post
            listener.renderSuccess()
            whenAttached(view) { reportImpression() }
        }
    }

    private fun size(dp: Int): Int =
        if (dp > 0) StubSupport.dp(context, dp) else ViewGroup.LayoutParams.MATCH_PARENT

    private fun whenAttached(view: View, action: () -> Unit) {
        if (view.isAttachedToWindow) {
            handler.post { if (!destroyed) action() }
            return
        }
        val onAttach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                attachListener = null
                handler.post { if (!destroyed) action() }
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        }
        attachListener = onAttach
        view.addOnAttachStateChangeListener(onAttach)
    }

    private fun reportImpression() {
        if (impressionReported) return
        impressionReported = true
        creative?.let { StubSupport.fireUrls(it.impressionUrls + it.trackingUrls("start")) }
        listener.impression()
    }

    private fun onTap() {
        if (destroyed) return
        creative?.let {
            StubSupport.openUrl(context, it.clickThrough)
            StubSupport.fireUrls(it.clickTrackingUrls)
        }
        listener.click()
    }

    private fun fail(error: AdException) {
        handler.post { if (!destroyed) listener.renderFailed(error) }
    }

    private fun removeWebView() {
        val view = webView ?: return
        webView = null
        attachListener?.let(view::removeOnAttachStateChangeListener)
        attachListener = null
        container.removeView(view)
        view.destroy()
    }
}
