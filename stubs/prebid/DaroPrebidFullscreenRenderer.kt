// Stand-in for the forked Prebid rendering library, which no registry serves: the fullscreen
// (interstitial and rewarded) renderer. renderHtml/renderVast get the ad ready (a VAST wrapper is
// followed on a background thread) and report renderSuccess or renderFailed on the main thread.
// show(context) opens a full-screen Dialog on the Activity with a DaroFullscreenChromeView holding
// a WebView (the HTML, or a page playing the VAST video file), calls the dialog-shown listener with
// the Dialog, and reports renderStarted and impression. For VAST it then posts the playback
// progress on the main looper, one post per step, since no video plays here: trackingEvent
// ("vastVideo", start / firstQuartile / midpoint / thirdQuartile / complete, with the number of
// tracking URLs fired), then videoCompleted, then rewardEarned("reward", 1) when rendered as
// rewarded (an HTML rewarded ad earns it right after the impression). The close control appears
// (and Back works) once the skip delay has passed; a tap reports click (for VAST it also opens the
// ClickThrough and fires ClickTracking); dismissal reports closed. destroy() closes the dialog
// without a closed() callback and is idempotent.
package org.prebid.mobile.daro

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.rendering.views.interstitial.DaroFullscreenChromeView

class DaroPrebidFullscreenRenderer internal constructor(
    private val context: Context,
    private val listener: DaroPrebidRenderListener,
) : DaroPrebidRenderHandle {
    private val handler = Handler(Looper.getMainLooper())
    private var skipDelaySeconds = 0
    private var initialMuted = false
    private var dialogShownListener: ((Dialog) -> View?)? = null
    private var html: String? = null
    private var creative: StubVastCreative? = null
    private var rewarded = false
    private var loaded = false
    private var dialog: Dialog? = null
    private var webView: WebView? = null
    private var rewardReported = false
    private var destroyed = false

    fun setSkipDelaySeconds(seconds: Int) {
        skipDelaySeconds = seconds.coerceAtLeast(0)
    }

    fun setInitialMuted(muted: Boolean) {
        initialMuted = muted
    }

    /**
     * Called with the Dialog each time the ad is shown; a view it returns is brought to the front.
     */
    fun setDialogShownListener(listener: ((Dialog) -> View?)?) {
        dialogShownListener = listener
    }

    fun renderVast(vastXml: String, width: Int, height: Int, rewarded: Boolean) {
        if (destroyed) return
        reset(rewarded)
        if (vastXml.isBlank()) {
            fail(AdException("Invalid VAST: the markup is blank"))
            return
        }
        StubVast.resolve(
            vastXml,
            handler,
            onSuccess = { resolved ->
                if (!destroyed) {
                    creative = resolved
                    markLoaded()
                }
            },
            onFailure = { error -> if (!destroyed) listener.renderFailed(error) },
        )
    }

    fun renderHtml(
        html: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
        omidVerificationResources: List<DaroPrebidOmidVerificationResource>,
    ) {
        if (destroyed) return
        reset(rewarded)
        if (html.isBlank()) {
            fail(AdException("Invalid ad response: the markup is blank"))
            return
        }
        this.html = html
        handler.post { if (!destroyed) markLoaded() }
    }

    fun show(context: Context) {
        if (destroyed || dialog != null) return
        if (!loaded) {
            fail(AdException("Failed to show: fullscreen ad is not loaded"))
            return
        }
        val activity = context.findActivity() ?: this.context.findActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            fail(AdException("Failed to show: no usable Activity"))
            return
        }
        val vast = creative
        val page = vast?.let { StubSupport.videoPage(it.mediaUrl, muted = initialMuted, loop = false) }
            ?: html.orEmpty()
        val chrome = DaroFullscreenChromeView(activity)
        val adView = StubSupport.createAdWebView(activity) { url -> StubSupport.openUrl(activity, url) }
        adView.reportTaps { onTap(activity) }
        adView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null)
        chrome.setAdView(adView)
        val shown = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        shown.setContentView(chrome)
        shown.setCancelable(false)
        shown.setOnDismissListener { onDismissed() }
        chrome.closeButton.setOnClickListener { shown.dismiss() }
        chrome.closeButton.visibility = View.GONE
        dialog = shown
        webView = adView
        shown.show()
        dialogShownListener?.invoke(shown)?.bringToFront()
        scheduleClose(chrome, shown)

        listener.renderStarted()
        listener.impression()
        if (vast != null) {
            StubSupport.fireUrls(vast.impressionUrls)
            postProgress(vast, 0)
        } else if (rewarded) {
            handler.post { if (isShowing()) reportReward() }
        }
    }

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        dialog?.let { shown ->
            shown.setOnDismissListener(null)
            shown.dismiss()
        }
        dialog = null
        webView?.destroy()
        webView = null
    }

    private fun reset(rewarded: Boolean) {
        this.rewarded = rewarded
        html = null
        creative = null
        loaded = false
    }

    private fun markLoaded() {
        loaded = true
        listener.renderSuccess()
    }

    private fun isShowing(): Boolean = !destroyed && dialog != null

    private fun scheduleClose(chrome: DaroFullscreenChromeView, shown: Dialog) {
        val enableClose = Runnable {
            if (dialog !== shown) return@Runnable
            chrome.closeButton.visibility = View.VISIBLE
            chrome.closeButton.bringToFront()
            shown.setCancelable(true)
        }
        if (skipDelaySeconds > 0) {
            handler.postDelayed(enableClose, skipDelaySeconds * 1000L)
        } else {
            enableClose.run()
        }
    }

    private fun postProgress(vast: StubVastCreative, step: Int) {
        handler.post {
            if (!isShowing()) return@post
            if (step < PROGRESS_EVENTS.size) {
                val name = PROGRESS_EVENTS[step]
                val urls = vast.trackingUrls(name)
                StubSupport.fireUrls(urls)
                listener.trackingEvent(DaroPrebidTrackingEvent(TRACKING_SOURCE, name, urls.size))
                postProgress(vast, step + 1)
            } else {
                listener.videoCompleted()
                if (rewarded) reportReward()
            }
        }
    }

    private fun reportReward() {
        if (rewardReported) return
        rewardReported = true
        listener.rewardEarned(REWARD_TYPE, REWARD_AMOUNT)
    }

    private fun onTap(activity: Context) {
        if (!isShowing()) return
        creative?.let {
            StubSupport.openUrl(activity, it.clickThrough)
            StubSupport.fireUrls(it.clickTrackingUrls)
        }
        listener.click()
    }

    private fun onDismissed() {
        if (destroyed) return
        handler.removeCallbacksAndMessages(null)
        dialog = null
        loaded = false
        webView?.destroy()
        webView = null
        creative?.let { StubSupport.fireUrls(it.trackingUrls("close") + it.trackingUrls("closeLinear")) }
        listener.closed()
    }

    private fun fail(error: AdException) {
        handler.post { if (!destroyed) listener.renderFailed(error) }
    }

    private companion object {
        const val TRACKING_SOURCE = "vastVideo"
        const val REWARD_TYPE = "reward"
        const val REWARD_AMOUNT = 1
        val PROGRESS_EVENTS = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
    }
}
