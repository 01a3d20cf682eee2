/*
 * Wraps a rendered fullscreen ad so the app can show it. Dismissing it destroys both the renderer
 * and its lifecycle controller.
 */
package droom.daro.ad.interstitial

import android.content.Context

/**
 * Daro 인터스티셜 광고
 */
class DaroInterstitialAd internal constructor(
    private val renderer: DaroFullscreenRendererHandle,
    private val lifecycleController: DaroFullscreenLifecycleController,
) {
    fun show(context: Context) {
        renderer.show(context)
    }

    fun dismiss() {
        renderer.destroy()
        lifecycleController.destroy()
    }
}
