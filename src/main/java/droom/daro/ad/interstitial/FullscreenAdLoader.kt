package droom.daro.ad.interstitial

import android.content.Context
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.repository.DaroRemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FullscreenAdLoader(
    private val context: Context,
    private val repository: DaroRemoteRepository,
    private val markupResolver: suspend (Context, String, DaroPrivacySignals) -> String? =
        DaroFullscreenAdMarkupResolver::resolve
) : DaroFullscreenAdLoader {
    override fun loadAd(
        adUnitId: String,
        rewarded: Boolean,
        callback: (FullscreenAdLoadResult) -> Unit
    ) {
        // The callback is always invoked on the main dispatcher, on every path.
        CoroutineScope(Dispatchers.Main).launch {
            val plan = DaroFullscreenAdRequestPlan.create(adUnitId, context = context)
            // A null plan means the ad unit or context could not form a request, so no bid is
            // requested.
            if (plan == null) {
                callback(FullscreenAdLoadResult.Error(DaroErrors.INVALID_REQUEST))
                return@launch
            }
            if (!repository.isInitialized) {
                callback(FullscreenAdLoadResult.Error(DaroErrors.NOT_INITIALIZED))
                return@launch
            }
            repository.requestBid(
                context = context,
                adUnitId = plan.adUnitId,
                adTypes = plan.adTypes
            ) { result ->
                when (result) {
                    is DaroAdResult.Success -> {
                        // The bid callback may arrive off the main thread, so work is moved back
                        // to main before the suspend resolver runs.
                        CoroutineScope(Dispatchers.Main).launch {
                            // Any failure in resolving or building falls back to an Empty plan, so
                            // a won bid still yields Success rather than an error.
                            val renderPlan = try {
                                val resolvedMarkup = markupResolver(
                                    context,
                                    result.selectedBid.markup,
                                    repository.getPrivacySignals()
                                )
                                // resolvedMarkup may be null, and the builder decides how to
                                // handle that.
                                DaroFullscreenAdRenderPlanBuilder.build(result, resolvedBidMarkup = resolvedMarkup)
                            } catch (_: Exception) {
                                DaroFullscreenRenderPlan.Empty
                            }
                            callback(
                                FullscreenAdLoadResult.Success(
                                    renderPlan = renderPlan,
                                    adUnitId = plan.adUnitId,
                                    response = result.response,
                                    selectedBid = result.selectedBid,
                                    width = result.selectedBid.width,
                                    height = result.selectedBid.height,
                                    rewarded = rewarded,
                                    skipTimeSeconds = result.selectedBid.vastSkipTimeSeconds ?: 0
                                )
                            )
                        }
                    }
                    is DaroAdResult.Error -> CoroutineScope(Dispatchers.Main).launch {
                        callback(FullscreenAdLoadResult.Error(result.error))
                    }
                }
            }
        }
    }
}
