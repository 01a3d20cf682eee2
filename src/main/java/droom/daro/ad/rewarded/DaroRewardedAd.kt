/*
 * Wraps a loaded rewarded ad's renderer and lifecycle controller. Showing forwards to the
 * renderer. Dismissing destroys the renderer first and then the controller.
 */
package droom.daro.ad.rewarded

import android.content.Context
import droom.daro.ad.interstitial.DaroFullscreenLifecycleController
import droom.daro.ad.interstitial.DaroFullscreenRendererHandle

class DaroRewardedAd internal constructor(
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
