/*
 * Declares the renderer operations a fullscreen ad needs on top of DaroPrebidRenderHandle. These
 * are the skip delay and initial mute settings, one render method per DaroFullscreenRenderPlan
 * variant with matching fields, showing in a Context, and a hook that receives the shown Dialog.
 */
package droom.daro.ad.interstitial

import android.app.Dialog
import android.content.Context
import android.view.View
import org.prebid.mobile.daro.DaroPrebidRenderHandle

internal interface DaroFullscreenRendererHandle : DaroPrebidRenderHandle {
    fun setSkipDelaySeconds(seconds: Int)

    fun setInitialMuted(muted: Boolean)

    fun renderVast(
        vastXml: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
    )

    fun renderHtml(
        html: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
        omidVerificationResources: List<DaroFullscreenRenderPlan.OmidVerificationResource>,
    )

    fun show(context: Context)

    /** [listener] is called with the ad's dialog when it is shown. */
    fun setDialogShownListener(listener: (Dialog) -> View?)
}
