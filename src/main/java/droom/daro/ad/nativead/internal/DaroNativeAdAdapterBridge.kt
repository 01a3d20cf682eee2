/*
 * Forwards adapter calls to a DaroNativeAd: building and tearing down the media view go through
 * the ad's optional media, while click recording, unbinding and destroying go straight to the ad.
 */
package droom.daro.ad.nativead.internal

import android.content.Context
import android.view.View
import androidx.annotation.RestrictTo
import droom.daro.ad.nativead.DaroNativeAd
import droom.daro.ad.nativead.DaroNativeMedia

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object DaroNativeAdAdapterBridge {

    /**
     * Returns null when the ad has no media, and the click callback is handed to the media
     * unchanged.
     */
    fun createMediaView(
        ad: DaroNativeAd,
        context: Context,
        onClick: () -> Unit
    ): View? = ad.media?.createView(context, onClick)

    /**
     * Wraps the three callbacks in one DaroNativeMedia.Listener so the media reports loading,
     * failure and clicks through them; null when the ad has no media.
     */
    fun createMediaView(
        ad: DaroNativeAd,
        context: Context,
        onLoaded: () -> Unit,
        onFailure: () -> Unit,
        onClick: () -> Unit
    ): View? = ad.media?.createView(
        context,
        object : DaroNativeMedia.Listener {
            override fun loaded() = onLoaded()

            override fun failed() = onFailure()

            override fun click() = onClick()
        }
    )

    fun destroyMediaView(
        ad: DaroNativeAd,
        view: View
    ) {
        ad.media?.destroyView(view)
    }

    fun recordClick(
        ad: DaroNativeAd,
        context: Context
    ): Boolean = ad.recordClick(context)

    fun unbindView(ad: DaroNativeAd) {
        ad.unbindView()
    }

    fun destroy(ad: DaroNativeAd) {
        ad.destroy()
    }
}
