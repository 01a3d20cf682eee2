/*
 * Shows a DaroNativeAd and, when the ad has media and a media container is set, places the media's
 * view inside that container. setNativeAd and setMediaContainer may be called in either order;
 * each tears down the current media view and then rebuilds it. The rebuild happens only once both
 * an accepted ad and a container are present. The container's existing children are handed to a
 * DaroNativeMediaFallbackController along with the media view, and the media's loaded and failed
 * signals are forwarded to it. Detaching from the window clears everything.
 */
package droom.daro.ad.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import droom.daro.ad.core.DaroAdView
import droom.daro.ad.nativead.internal.DaroNativeMediaFallbackController

class DaroNativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DaroAdView(context, attrs, defStyleAttr) {
    private var currentNativeAd: DaroNativeAd? = null
    private var currentMediaContainer: ViewGroup? = null
    private var currentMediaView: View? = null
    private var currentMediaFallbackController: DaroNativeMediaFallbackController? = null

    fun setMediaContainer(container: ViewGroup?) {
        // Setting the same container again is a no-op, so the media view is not torn down and
        // recreated; passing null removes the media view.
        if (currentMediaContainer === container) return
        unbindMediaView()
        currentMediaContainer = container
        bindMediaView()
    }

    fun setNativeAd(ad: DaroNativeAd) {
        currentNativeAd?.unbindView()
        // This runs while currentNativeAd is still the old ad, so unbindMediaView destroys the
        // view through the old ad's media.
        unbindMediaView()
        // An ad whose bindView returns false is not kept, so no media is bound and a later clear
        // will not unbind it.
        currentNativeAd = if (ad.bindView(this)) ad else null
        bindMediaView()
    }

    fun clearNativeAd() {
        // The media view is removed before currentNativeAd is cleared, because unbindMediaView
        // needs the ad's media to destroy it.
        unbindMediaView()
        currentNativeAd?.unbindView()
        currentNativeAd = null
    }

    override fun onDetachedFromWindow() {
        clearNativeAd()
        super.onDetachedFromWindow()
    }

    private fun bindMediaView() {
        val nativeAd = currentNativeAd ?: return
        val container = currentMediaContainer ?: return
        val media = nativeAd.media ?: return
        // Children are copied before the media view is added, so the fallback views are only what
        // the container held beforehand.
        val originalChildren = ArrayList<View>(container.childCount).apply {
            for (index in 0 until container.childCount) {
                add(container.getChildAt(index))
            }
        }
        var boundMediaView: View? = null
        var boundFallbackController: DaroNativeMediaFallbackController? = null
        var mediaFailed = false
        var mediaLoaded = false
        // Callbacks act only while this ad and this view are still current, so signals from a
        // replaced view are dropped. Until createView returns, boundMediaView is null, so loaded
        // and failed only set flags.
        val mediaListener = object : DaroNativeMedia.Listener {
            override fun loaded() {
                mediaLoaded = true
                val view = boundMediaView ?: return
                if (currentNativeAd === nativeAd && currentMediaView === view) boundFallbackController?.loaded()
            }

            override fun failed() {
                mediaFailed = true
                val view = boundMediaView ?: return
                if (currentNativeAd === nativeAd && currentMediaView === view) boundFallbackController?.failed()
            }

            override fun click() {
                val view = boundMediaView ?: return
                if (currentNativeAd === nativeAd && currentMediaView === view) nativeAd.recordClick(container.context)
            }
        }
        val mediaView = media.createView(container.context, mediaListener)
        boundMediaView = mediaView
        mediaView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.addView(mediaView)
        val fallbackController = DaroNativeMediaFallbackController(
            container = container,
            fallbackViews = originalChildren,
            mediaView = mediaView
        )
        boundFallbackController = fallbackController
        currentMediaView = mediaView
        currentMediaFallbackController = fallbackController
        // Media may have reported its state before the controller existed.
        if (mediaFailed) {
            fallbackController.failed()
        } else if (mediaLoaded) {
            fallbackController.loaded()
        }
    }

    private fun unbindMediaView() {
        // The controller is destroyed even when no media view exists. The view is then detached
        // from whatever parent holds it before the ad's media destroys it.
        currentMediaFallbackController?.destroy(restoreFallback = true)
        currentMediaFallbackController = null
        val mediaView = currentMediaView ?: return
        currentMediaView = null
        (mediaView.parent as? ViewGroup)?.removeView(mediaView)
        currentNativeAd?.media?.destroyView(mediaView)
    }
}
