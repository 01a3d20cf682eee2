/*
 * Loads a fullscreen video ad, either interstitial or rewarded, from the repository and turns the
 * selected bid into a render plan. It rejects empty markup, picks a size and resolves the markup
 * with the response's privacy signals. The planner then builds the plan. The outcome goes to the
 * callback rather than being returned, and any thrown exception is reported as a parsing error.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.repository.model.VideoAdResult

internal suspend fun FullscreenAdLoader.runFullscreenAdLoad(
    placementId: String,
    rewarded: Boolean,
    callback: (FullscreenAdLoadResult) -> Unit,
) {
    try {
        // The repository call suspends, and its error passes to the callback unchanged.
        when (val result = repository.loadVideoAd(context, placementId, rewarded)) {
            is VideoAdResult.Error -> callback(FullscreenAdLoadResult.Error(result.error))
            is VideoAdResult.Success -> {
                val markup = result.selectedBid.bid.adMarkup
                // Null or blank markup is rejected before any size or markup resolution runs.
                if (markup.isNullOrBlank()) {
                    callback(FullscreenAdLoadResult.Error(DaroAdError.INVALID_MARKUP))
                    return
                }
                val metrics = context.resources.displayMetrics
                // Each dimension falls back on its own: candidate size, then bid size, then screen
                // pixels. For example, a candidate with no size, a bid width of 320 and a null bid
                // height on a 1080×2400 screen give 320×2400.
                val requestedWidth =
                    result.selectedBid.candidate.size?.width
                        ?: result.selectedBid.bid.width
                        ?: metrics.widthPixels
                val requestedHeight =
                    result.selectedBid.candidate.size?.height
                        ?: result.selectedBid.bid.height
                        ?: metrics.heightPixels
                // The resolver receives the privacy signals from the same result as the markup.
                val resolvedMarkup =
                    markupResolver(
                        context,
                        markup,
                        result.privacySignals,
                    )
                val plan =
                    DaroFullscreenRenderPlanner.plan(
                        adMarkup = resolvedMarkup,
                        width = requestedWidth,
                        height = requestedHeight,
                        rewarded = rewarded,
                    )
                // A null plan from the planner is reported the same way as blank markup.
                if (plan == null) {
                    callback(FullscreenAdLoadResult.Error(DaroAdError.INVALID_MARKUP))
                } else {
                    callback(
                        FullscreenAdLoadResult.Success(
                            renderPlan = plan,
                            adUnitId = placementId,
                            response = result.response,
                            selectedBid = result.selectedBid,
                            width = requestedWidth,
                            height = requestedHeight,
                            rewarded = rewarded,
                            skipTimeSeconds =
                                result.selectedBid.bid.skipTime.toFullscreenSkipTimeSeconds(
                                    plan.videoDurationSeconds(),
                                ),
                        ),
                    )
                }
            }
        }
    } catch (e: Exception) {
        // An exception thrown by the repository, the resolver or the planner becomes
        // PARSING_ERROR, not a propagated failure.
        callback(FullscreenAdLoadResult.Error(DaroAdError.PARSING_ERROR))
    }
}
