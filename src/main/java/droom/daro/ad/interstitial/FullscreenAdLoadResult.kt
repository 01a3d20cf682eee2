package droom.daro.ad.interstitial

import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.model.DaroAdResponse

/**
 * Result passed to the loadAd callback, either a render plan with the bid or an error.
 */
internal sealed class FullscreenAdLoadResult {
    data class Success(
        val renderPlan: DaroFullscreenRenderPlan,
        val adUnitId: String,
        val response: DaroAdResponse,
        val selectedBid: DaroRtbSelectedBid,
        val width: Int,
        val height: Int,
        val rewarded: Boolean,
        val skipTimeSeconds: Int
    ) : FullscreenAdLoadResult()

    /**
     * Carries the DaroAdError from the bid request or from markup that cannot be planned.
     */
    data class Error(val error: DaroAdError) : FullscreenAdLoadResult()
}
