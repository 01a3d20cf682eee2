/*
 * Wraps one tracking URL and fires it through LinkFireUtil when executed.
 */
package droom.daro.bid.callback

import droom.daro.ad.util.LinkFireUtil

/**
 * Job: 트래킹 URL 호출.
 */
class FireTrackingUrlJob(private val url: String) {
    suspend fun execute() {
        LinkFireUtil.fireTrackingUrl(url)
    }
}
