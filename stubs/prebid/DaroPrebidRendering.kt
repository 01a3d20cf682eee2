// Stand-in for the forked Prebid rendering library, which no registry serves: its entry point.
// initialize is idempotent and only remembers the application context (the partner name and SDK
// version are accepted and not used); the factories create the plain stand-ins of this folder.
package org.prebid.mobile.daro

import android.content.Context
import android.widget.FrameLayout

object DaroPrebidRendering {
    @Volatile
    private var applicationContext: Context? = null

    @JvmStatic
    fun initialize(context: Context, partnerName: String, sdkVersion: String) {
        synchronized(this) {
            if (applicationContext != null) return
            applicationContext = context.applicationContext ?: context
        }
    }

    @JvmStatic
    fun createBannerRenderer(
        context: Context,
        container: FrameLayout,
        listener: DaroPrebidRenderListener,
    ): DaroPrebidBannerRenderer = DaroPrebidBannerRenderer(context, container, listener)

    @JvmStatic
    fun createFullscreenRenderer(
        context: Context,
        listener: DaroPrebidRenderListener,
    ): DaroPrebidFullscreenRenderer = DaroPrebidFullscreenRenderer(context, listener)

    /**
     * Reads an OpenRTB native response (`{"native":{...}}` or the bare native object). Returns
     * null when the markup is not JSON or carries no usable asset.
     */
    @JvmStatic
    fun createNativeAd(
        adMarkup: String,
        bidPrice: String,
        videoAssetId: Int?,
    ): DaroPrebidNativeAd? = StubNativeMarkup.parse(adMarkup, bidPrice, videoAssetId)
}
