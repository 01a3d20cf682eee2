/*
 * Turns a DaroAdResponse into the RTB core's envelope of raw bids, runs it through the core
 * response adapter and then the candidate selector, and maps the winner back onto the original bid
 * by its rank. Adapter no-fill and invalid results pass straight through, and a missing selection
 * or an out-of-range rank also becomes NoFill. On success it updates the ad-choice config from the
 * bid's ext, builds a fresh lifecycle context, and returns everything with a client AdInfo in a
 * Selected result.
 */
package droom.daro.ad.network

import com.cynetia.rtbcore.makeDaroAdInfo
import com.cynetia.rtbcore.makeDaroBidCandidateSelector
import com.cynetia.rtbcore.makeDaroCreativeLifecycleContextFactory
import com.cynetia.rtbcore.makeDaroResponseAdapter
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.view.DaroBidResponseEnvelope
import com.cynetia.rtbcore.view.DaroRawBid
import com.cynetia.rtbcore.view.DaroResponseAdaptResult
import droom.daro.ad.adchoice.DaroAdChoiceConfig
import droom.daro.ad.network.model.DaroAdResponse
import droom.daro.ad.repository.model.AdInfo
import java.util.UUID

/**
 * Maps an ad response to a single candidate selected by the shared RTB core.
 */
internal object DaroRtbResponseMapper {
    fun selectResult(
        response: DaroAdResponse,
        input: DaroAdRequestInput,
        rawBody: String = "",
    ): DaroRtbSelectionResult {
        val envelope = DaroBidResponseEnvelope(
            requestId = response.id,
            rawBody = rawBody,
            format = input.format,
            bids = response.bids.map { bid ->
                val bidMarkup = bid.adMarkup.nullIfBlank()
                // One markup string is routed by format: BANNER fills markup, INTERSTITIAL and
                // REWARDED fill vastMarkup, NATIVE fills nativeAssets, and any other format leaves
                // all three null.
                DaroRawBid(
                    impressionId = bid.impressionId,
                    bidId = bid.id.nullIfBlank(),
                    creativeId = bid.bidAdId.nullIfBlank(),
                    markup = bidMarkup.takeIf { input.format == DaroAdFormat.BANNER },
                    vastMarkup = bidMarkup.takeIf {
                        input.format == DaroAdFormat.INTERSTITIAL || input.format == DaroAdFormat.REWARDED
                    },
                    nativeAssets = bidMarkup.takeIf { input.format == DaroAdFormat.NATIVE },
                    clickTrackingUrls = listOfNotNull(bid.clickTrackingUrl.nullIfBlank()),
                    billingNoticeUrl = bid.burl.nullIfBlank(),
                    price = bid.bidPrice,
                    currency = bid.bidCurrency.nullIfBlank(),
                    bidderName = bid.bidderName.nullIfBlank(),
                    size = if (bid.width != null && bid.height != null) {
                        // A size is set only when both width and height are present, so a bid with
                        // just one of them gets no size.
                        DaroAdSize(bid.width, bid.height, DaroSizeUnit.PIXEL)
                    } else {
                        null
                    },
                )
            },
        )

        return when (val adapted = makeDaroResponseAdapter().adapt(envelope)) {
            DaroResponseAdaptResult.NoFill -> DaroRtbSelectionResult.NoFill
            is DaroResponseAdaptResult.Invalid -> DaroRtbSelectionResult.Invalid(adapted.error)
            is DaroResponseAdaptResult.Adapted -> {
                val selected = makeDaroBidCandidateSelector().select(adapted.response)
                    ?: return DaroRtbSelectionResult.NoFill
                // Rank is read as a one-based index into response.bids, so rank 1 maps to bids[0],
                // and a rank past the end gives NoFill.
                val bid = response.bids.getOrNull(selected.candidate.rank - 1)
                    ?: return DaroRtbSelectionResult.NoFill
                val adInfo = makeDaroAdInfo(selected)
                DaroAdChoiceConfig.updateFromBidExt(selected.candidate.impressionId, bid.ext)
                // Each call supplies a new random UUID and the current time, so two selections
                // from the same response get distinct lifecycle contexts.
                val lifecycle = makeDaroCreativeLifecycleContextFactory().create(
                    input,
                    selected,
                    UUID.randomUUID().toString(),
                    System.currentTimeMillis(),
                )
                // In the client AdInfo, a missing currency, bid id or network name becomes an
                // empty string, and a missing price becomes 0.0.
                DaroRtbSelectionResult.Selected(
                    selectedBid = DaroRtbSelectedBid(
                        bid = bid,
                        selected = selected,
                        candidate = selected.candidate,
                        lifecycleContext = lifecycle,
                        adInfo = AdInfo(
                            adInfo.creativeId,
                            adInfo.impressionId,
                            adInfo.currency.orEmpty(),
                            adInfo.bidId.orEmpty(),
                            adInfo.price ?: 0.0,
                            adInfo.networkName.orEmpty(),
                            selected.candidate.billingNoticeUrl,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Null, empty and whitespace-only strings all become null, so "  " gives null while " x" is
     * kept as it is, and blank fields count as absent.
     */
    private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }
}
