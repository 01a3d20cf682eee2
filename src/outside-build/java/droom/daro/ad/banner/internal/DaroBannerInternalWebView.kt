/*
 * Shows one banner ad in a WebView. loadAd checks that the SDK is initialized and asks
 * BannerAdLoader for a bid. On success it wraps the returned markup with viewport and full-size
 * styles, loads it, and tells the listener; on error it passes the error to the listener. The page
 * reaches Kotlin through the interface registered as "mraid", and setState sends state changes
 * back to the page as stateChange events. Touch-downs recorded by onTouchEvent feed isValidClick,
 * while reportClick hands clicks for the current ad unit and ad info to AdReportingHelper.
 */
package droom.daro.ad.banner.internal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import droom.daro.internal.bid.mraid.MraidInterface
import droom.daro.internal.bid.mraid.MraidState
import droom.daro.internal.bid.mraid.MraidWebViewClient
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.internal.AdReportingHelper
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.core.model.DaroAdType
import droom.daro.ad.repository.model.AdInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("SetJavaScriptEnabled")
internal class DaroBannerInternalWebView(context: Context) : WebView(context) {

    /**
     * Built once per view with the SDK's default repository and reused by every loadAd call.
     */
    private val adLoader = BannerAdLoader(
        context = context,
        repository = DaroSdk.getDefaultRepository()
    )

    private val mraidInterface = MraidInterface(this)

    private var adListener: DaroAdListener? = null
    /**
     * Set by onTouchEvent and read with lastTouchTime by isValidClick.
     */
    private var touchActive = false
    private var lastTouchTime = 0L

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Starts as LOADING, so a first setState(LOADING) fires no event.
     */
    private var state: MraidState = MraidState.LOADING

    @JvmField
    var layoutParams: ViewGroup.LayoutParams? = null

    /**
     * Filled from the winning bid on a successful load; until then reportClick sends nothing.
     */
    var currentAdInfo: AdInfo? = null
        private set

    /**
     * Stored at the start of loadAd, even when the SDK check then fails.
     */
    var currentAdUnitId: String? = null
        private set

    var currentAdType: DaroBannerType? = null
        private set

    init {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = false
            useWideViewPort = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            renderPriority = WebSettings.RenderPriority.HIGH
            cacheMode = WebSettings.LOAD_NO_CACHE

            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = false
            allowContentAccess = false
        }

        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER

        addJavascriptInterface(mraidInterface, "mraid")

        // Calls super directly because the override below accepts only MraidWebViewClient.
        super.setWebViewClient(MraidWebViewClient(this))
    }

    fun setState(newState: MraidState) {
        if (state != newState) {
            state = newState
            // Runs only on a real change, so setting the same state twice fires one stateChange
            // event in the page.
            evaluateJavascript("mraid.fireEvent('stateChange', '${newState.value}')", null)
        }
    }

    // A click only counts when it follows a touch-down on this view within one second.
    internal fun isValidClick(): Boolean {
        // With a touch-down at time t, a click at t+800 gives 800 ≤ 1000 and passes, while a click
        // at t+1500 fails.
        val elapsed = System.currentTimeMillis() - lastTouchTime
        return touchActive && elapsed <= 1000L
    }

    internal fun reportClick() {
        // Runs on the main dispatcher and returns quietly if no ad unit or ad info is set yet, for
        // example before the first successful load.
        CoroutineScope(Dispatchers.Main).launch {
            val adUnitId = currentAdUnitId ?: return@launch
            val adInfo = currentAdInfo ?: return@launch
            AdReportingHelper.reportClick(context, adUnitId, DaroAdType.BANNER, adInfo, adListener)
        }
    }

    fun setAdListener(listener: DaroAdListener) {
        adListener = listener
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only ACTION_DOWN updates the touch record; every event still goes to super so the page
        // receives it.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            touchActive = true
            lastTouchTime = System.currentTimeMillis()
        }
        return super.onTouchEvent(event)
    }

    fun loadAd(adUnitId: String, adType: DaroBannerType) {
        currentAdUnitId = adUnitId
        currentAdType = adType

        // Returns before the loader is called, so currentAdInfo keeps any earlier value.
        if (!DaroSdk.isInitialized()) {
            adListener?.onAdFetchFailed(DaroAdError.SDK_NOT_INITIALIZED)
            return
        }

        adLoader.loadAd(adUnitId, adType) { result ->
            when (result) {
                is BannerAdLoadResult.Success -> {
                    currentAdInfo = result.selectedBid.adInfo
                    // currentAdInfo is set before the page loads, and onAdFetchSucceeded fires
                    // once loading is started, not when the page has finished.
                    loadDataWithBaseURL("https://api.adserver.example/", buildHtmlDocument(result.htmlContent), "text/html", "UTF-8", null)
                    adListener?.onAdFetchSucceeded()
                }
                is BannerAdLoadResult.Error -> {
                    adListener?.onAdFetchFailed(result.error)
                }
            }
        }
    }

    private fun buildHtmlDocument(adContent: String): String {
        val viewportMeta = """<meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">"""
        val responsiveStyles = """<style>
  html, body { 
    margin: 0; 
    padding: 0; 
    width: 100%; 
    height: 100%; 
    overflow: hidden;
  }
  * { 
    box-sizing: border-box; 
  }
  body > *:first-child {
    width: 100% !important;
    height: 100% !important;
    max-width: 100% !important;
    max-height: 100% !important;
  }
</style>"""

        val trimmed = adContent.trimStart()
        // Leading whitespace is ignored and the check is case-insensitive, so "  <!DOCTYPE html>"
        // counts as a full document.
        val isFullHtml = trimmed.startsWith("<!doctype", ignoreCase = true) ||
                         trimmed.startsWith("<html", ignoreCase = true)

        return if (isFullHtml) {
            when {
                // The match is case-sensitive and exact, so "<HEAD>" or "<head id=x>" do not
                // match; replace inserts the meta and styles after every "<head>" found.
                adContent.contains("<head>") -> {
                    adContent.replace("<head>", "<head>$viewportMeta$responsiveStyles")
                }
                // A document with "<html>" but no "<head>" gets a new head right after the opening
                // tag; "<html lang=...>" does not match and goes to the wrapping branch.
                adContent.contains("<html>") -> {
                    adContent.replace("<html>", "<html><head>$viewportMeta$responsiveStyles</head>")
                }
                else -> {
                    "<html><head>$viewportMeta$responsiveStyles</head><body>$adContent</body></html>"
                }
            }
        } else {
            """<html><head>$viewportMeta$responsiveStyles</head><body>$adContent</body></html>"""
        }
    }

    /**
     * Clients of other types are dropped without notice, so the MRAID client set in init stays in
     * place.
     */
    override fun setWebViewClient(client: WebViewClient) {
        if (client is MraidWebViewClient) {
            super.setWebViewClient(client)
        }
    }
}
