/*
 * Passes HTML or VAST markup with its width and height, and destroy calls, unchanged to a Prebid
 * banner renderer behind the banner renderer handle interface.
 */
package droom.daro.bid.report

import droom.daro.ad.banner.internal.DaroBannerRendererHandle

import org.prebid.mobile.daro.DaroPrebidBannerRenderer

internal class PrebidBannerRendererHandle(
    private val renderer: DaroPrebidBannerRenderer
) : DaroBannerRendererHandle {
    override fun renderHtml(html: String, width: Int, height: Int) {
        renderer.renderHtml(html, width, height)
    }

    override fun renderVast(vastXml: String, width: Int, height: Int) {
        renderer.renderVast(vastXml, width, height)
    }

    override fun destroy() {
        renderer.destroy()
    }
}
