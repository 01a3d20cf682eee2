// Stand-in for the forked Prebid rendering library, which no registry serves: small helpers the
// stand-in renderers share. Background HTTP GETs for tracking URLs and VAST wrappers, opening a
// link with ACTION_VIEW, the plain WebView that shows a creative, a page for a video file, and tap
// detection on a view.
package org.prebid.mobile.daro

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

internal object StubSupport {
    private const val TIMEOUT_MILLIS = 10_000

    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "daro-prebid-stand-in").apply { isDaemon = true }
    }

    fun background(task: () -> Unit) {
        executor.execute(task)
    }

    /**
     * Fires each URL with a GET on a background thread and ignores the answer.
     */
    fun fireUrls(urls: List<String>) {
        val targets = urls.filter { it.isNotBlank() }
        if (targets.isEmpty()) return
        background {
            targets.forEach { url ->
                try {
                    httpGet(url, "tracking")
                } catch (_: Exception) {
                    // A tracking hit that fails is dropped, as a real tracker would.
                }
            }
        }
    }

    /**
     * Blocking GET (call it off the main thread). The message of a failure names [purpose], so
     * a wrapper failure reads "VAST wrapper ...: server responded with status code 404".
     */
    fun httpGet(url: String, purpose: String): String {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw DaroRenderException(
                message = "$purpose request failed: malformed URL $url",
                reason = "http_error",
                stage = "vast_wrapper",
                errorDomain = "url",
                cause = e,
            )
        }
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.instanceFollowRedirects = true
            val status = connection.responseCode
            if (status !in 200..299) {
                throw DaroRenderException(
                    message = "$purpose request failed: server responded with status code $status",
                    reason = "http_error",
                    stage = "vast_wrapper",
                    errorDomain = "http",
                    httpStatus = status,
                )
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: SocketTimeoutException) {
            throw DaroRenderException(
                message = "$purpose request failed: timed out ($url)",
                reason = "network_timeout",
                stage = "vast_wrapper",
                errorDomain = "network",
                cause = e,
            )
        } catch (e: UnknownHostException) {
            throw DaroRenderException(
                message = "$purpose request failed: unable to resolve host ${e.message}",
                reason = "http_error",
                stage = "vast_wrapper",
                errorDomain = "network",
                cause = e,
            )
        } catch (e: IOException) {
            throw DaroRenderException(
                message = "$purpose request failed: ${e.message}",
                reason = "http_error",
                stage = "vast_wrapper",
                errorDomain = "network",
                cause = e,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Opens [url] with ACTION_VIEW. Returns false when there is no URL or nothing handles it.
     */
    fun openUrl(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()))
        if (context.findActivity() == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * A page that plays one video file, filling the view.
     */
    fun videoPage(mediaUrl: String, muted: Boolean, loop: Boolean): String {
        val flags = buildString {
            append(" autoplay playsinline")
            if (muted) append(" muted")
            if (loop) append(" loop")
        }
        return "<!DOCTYPE html><html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<style>html,body{margin:0;height:100%;background:#000}" +
            "video{width:100%;height:100%;object-fit:contain}</style></head>" +
            "<body><video src=\"${escapeAttribute(mediaUrl)}\"$flags></video></body></html>"
    }

    private fun escapeAttribute(value: String): String =
        value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * A WebView for a creative. A link the user follows opens outside the ad through [onLink].
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun createAdWebView(context: Context, onLink: (String) -> Unit): WebView =
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val scheme = request.url.scheme?.lowercase()
                    if (request.isForMainFrame && request.hasGesture() && (scheme == "http" || scheme == "https")) {
                        onLink(request.url.toString())
                        return true
                    }
                    return false
                }
            }
        }
}

internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * Calls [onTap] once per tap: a touch that goes down and comes up within a short distance, or a
 * performClick (as a test or an accessibility service does). A WebView does not turn its own
 * touches into performClick, so a tap is reported once. The touch is not consumed, so the view
 * still handles it.
 */
@SuppressLint("ClickableViewAccessibility")
internal fun View.reportTaps(onTap: () -> Unit) {
    var downX = 0f
    var downY = 0f
    val slop = 24 * resources.displayMetrics.density
    setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (abs(event.x - downX) <= slop && abs(event.y - downY) <= slop) onTap()
            }
        }
        false
    }
    setOnClickListener { onTap() }
}
