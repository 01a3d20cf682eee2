// Stand-in for the forked Prebid rendering library, which no registry serves: the native ad read
// from an OpenRTB native response. Fields come from the assets (title.text; data type 2, 12, 1 for
// description, call to action, sponsor; img type 1, 3 for icon, image; the video asset with the
// given id for media). bind() attaches click listeners to the clickable views and reports, on the
// main thread, renderStarted and renderSuccess, then impression once (when the container is
// attached to a window, firing imptrackers and image event trackers), and on each click opens
// link.url (ACTION_VIEW), fires link.clicktrackers and reports click. ${AUCTION_PRICE} in tracker
// URLs becomes the bid price.
package org.prebid.mobile.daro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DaroPrebidNativeAd internal constructor(
    val title: String?,
    val description: String?,
    val callToAction: String?,
    val sponsoredBy: String?,
    val iconUrl: String?,
    val imageUrl: String?,
    val media: DaroPrebidNativeMedia?,
    private val linkUrl: String?,
    private val clickTrackers: List<String>,
    private val impressionTrackers: List<String>,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var clickableViews: List<View> = emptyList()
    private var container: View? = null
    private var attachListener: View.OnAttachStateChangeListener? = null
    private var renderListener: DaroPrebidRenderListener? = null
    private var impressionReported = false
    private var destroyed = false

    /**
     * Returns false once the ad is destroyed. A second bind replaces the first.
     */
    fun bind(
        container: View,
        clickableViews: List<View>,
        renderListener: DaroPrebidRenderListener,
    ): Boolean {
        if (destroyed) return false
        unbind()
        this.container = container
        this.renderListener = renderListener
        this.clickableViews = clickableViews.ifEmpty { listOf(container) }
        this.clickableViews.forEach { view -> view.setOnClickListener { onClick(it.context) } }
        handler.post {
            if (this.renderListener !== renderListener) return@post
            renderListener.renderStarted()
            renderListener.renderSuccess()
            whenAttached(container) { reportImpression() }
        }
        return true
    }

    fun unbind() {
        handler.removeCallbacksAndMessages(null)
        clickableViews.forEach { it.setOnClickListener(null) }
        clickableViews = emptyList()
        attachListener?.let { listener -> container?.removeOnAttachStateChangeListener(listener) }
        attachListener = null
        container = null
        renderListener = null
    }

    fun destroy() {
        if (destroyed) return
        unbind()
        destroyed = true
    }

    private fun whenAttached(view: View, action: () -> Unit) {
        if (view.isAttachedToWindow) {
            action()
            return
        }
        val onAttach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                attachListener = null
                handler.post { if (container === v) action() }
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        }
        attachListener = onAttach
        view.addOnAttachStateChangeListener(onAttach)
    }

    private fun reportImpression() {
        if (impressionReported || destroyed) return
        impressionReported = true
        StubSupport.fireUrls(impressionTrackers)
        renderListener?.impression()
    }

    private fun onClick(context: Context) {
        if (destroyed) return
        StubSupport.openUrl(context, linkUrl)
        StubSupport.fireUrls(clickTrackers)
        renderListener?.click()
    }
}

internal object StubNativeMarkup {
    private const val DATA_SPONSORED = 1
    private const val DATA_DESCRIPTION = 2
    private const val DATA_CALL_TO_ACTION = 12
    private const val IMAGE_ICON = 1
    private const val IMAGE_MAIN = 3
    private const val EVENT_IMPRESSION = 1
    private const val METHOD_IMAGE = 1

    fun parse(adMarkup: String, bidPrice: String, videoAssetId: Int?): DaroPrebidNativeAd? {
        val root = try {
            JSONObject(adMarkup.trim())
        } catch (_: JSONException) {
            return null
        }
        val native = root.optJSONObject("native") ?: root
        val assets = native.optJSONArray("assets") ?: return null
        var title: String? = null
        var description: String? = null
        var callToAction: String? = null
        var sponsoredBy: String? = null
        var iconUrl: String? = null
        var imageUrl: String? = null
        var media: DaroPrebidNativeMedia? = null
        for (index in 0 until assets.length()) {
            val asset = assets.optJSONObject(index) ?: continue
            asset.optJSONObject("title")?.text("text")?.let { title = title ?: it }
            asset.optJSONObject("data")?.let { data ->
                val value = data.text("value") ?: return@let
                when (data.optInt("type", -1)) {
                    DATA_SPONSORED -> sponsoredBy = sponsoredBy ?: value
                    DATA_DESCRIPTION -> description = description ?: value
                    DATA_CALL_TO_ACTION -> callToAction = callToAction ?: value
                }
            }
            asset.optJSONObject("img")?.let { img ->
                val url = img.text("url") ?: return@let
                when (img.optInt("type", -1)) {
                    IMAGE_ICON -> iconUrl = iconUrl ?: url
                    IMAGE_MAIN -> imageUrl = imageUrl ?: url
                }
            }
            if (videoAssetId != null && asset.optInt("id", Int.MIN_VALUE) == videoAssetId) {
                asset.optJSONObject("video")?.text("vasttag")?.let { media = DaroPrebidNativeMedia(it) }
            }
        }
        if (listOf(title, description, callToAction, sponsoredBy, iconUrl, imageUrl).all { it == null } &&
            media == null
        ) {
            return null
        }
        val link = native.optJSONObject("link")
        val impressionTrackers = native.optJSONArray("imptrackers").strings() +
            native.optJSONArray("eventtrackers").objects()
                .filter {
                    it.optInt("event", -1) == EVENT_IMPRESSION && it.optInt("method", -1) == METHOD_IMAGE
                }
                .mapNotNull { it.text("url") }
        val withPrice = { url: String -> url.replace("\${AUCTION_PRICE}", bidPrice) }
        return DaroPrebidNativeAd(
            title = title,
            description = description,
            callToAction = callToAction,
            sponsoredBy = sponsoredBy,
            iconUrl = iconUrl,
            imageUrl = imageUrl,
            media = media,
            linkUrl = link?.text("url"),
            clickTrackers = link?.optJSONArray("clicktrackers").strings().map(withPrice),
            impressionTrackers = impressionTrackers.map(withPrice),
        )
    }

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { index ->
            if (isNull(index)) null else optString(index).trim().takeIf { it.isNotEmpty() }
        }

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
}
