/*
 * Fires one tracking URL, given at construction, when run.
 */
package droom.daro.a.bid.fullscreen

import droom.daro.ad.util.LinkFireUtil

internal class TrackingUrlFireCoroutine(
    private val url: String,
) {
    suspend fun run() {
        LinkFireUtil.fireTrackingUrl(url)
    }
}
