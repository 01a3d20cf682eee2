/*
 * Adapts the Prebid fullscreen renderer to DaroFullscreenRendererHandle. Every call is forwarded
 * with the same arguments except renderHtml, which first converts the OMID verification resources
 * into Prebid's type. The handle keeps no state of its own.
 */
package droom.daro.ad.interstitial

import android.app.Dialog
import android.content.Context
import android.view.View
import org.prebid.mobile.daro.DaroPrebidFullscreenRenderer
import org.prebid.mobile.daro.DaroPrebidOmidVerificationResource

internal class PrebidFullscreenRendererHandle(
    private val renderer: DaroPrebidFullscreenRenderer,
) : DaroFullscreenRendererHandle {
    override fun setSkipDelaySeconds(seconds: Int) {
        renderer.setSkipDelaySeconds(seconds)
    }

    override fun setInitialMuted(muted: Boolean) {
        renderer.setInitialMuted(muted)
    }

    override fun renderVast(
        vastXml: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
    ) {
        renderer.renderVast(vastXml, width, height, rewarded)
    }

    override fun renderHtml(
        html: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
        omidVerificationResources: List<DaroFullscreenRenderPlan.OmidVerificationResource>,
    ) {
        // Each resource maps javaScriptUrl to url, vendor to vendorKey and verificationParameters
        // straight across. The list keeps its order and length.
        renderer.renderHtml(
            html,
            width,
            height,
            rewarded,
            omidVerificationResources.map { resource ->
                DaroPrebidOmidVerificationResource(
                    url = resource.javaScriptUrl,
                    vendorKey = resource.vendor,
                    verificationParameters = resource.verificationParameters,
                )
            },
        )
    }

    override fun show(context: Context) {
        renderer.show(context)
    }

    /**
     * The listener is handed the shown Dialog and may return a View or null. It is passed to the
     * renderer as is.
     */
    override fun setDialogShownListener(listener: (Dialog) -> View?) {
        renderer.setDialogShownListener(listener)
    }

    /**
     * Destroying the renderer is the only cleanup, because the handle holds nothing else.
     */
    override fun destroy() {
        renderer.destroy()
    }
}
