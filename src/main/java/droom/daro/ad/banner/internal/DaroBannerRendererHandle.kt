/*
 * Extends the Prebid render handle with calls that draw HTML or VAST markup at a given width and
 * height.
 */
package droom.daro.ad.banner.internal

import org.prebid.mobile.daro.DaroPrebidRenderHandle

internal interface DaroBannerRendererHandle : DaroPrebidRenderHandle {
  fun renderHtml(html: String, width: Int, height: Int)
  fun renderVast(vastXml: String, width: Int, height: Int)
}
