package droom.daro.ad.network

import com.cynetia.rtbcore.view.DaroResponseAdaptError

/** Result of mapping an ad response through the shared RTB core. */
internal sealed class DaroRtbSelectionResult {
    /**
     * A winning bid with its tracking context and ad info.
     */
    data class Selected(val selectedBid: DaroRtbSelectedBid) : DaroRtbSelectionResult()

    /**
     * No usable bid, either from the adapter or from selection.
     */
    object NoFill : DaroRtbSelectionResult()

    /**
     * The response failed adaptation.
     */
    data class Invalid(val error: DaroResponseAdaptError) : DaroRtbSelectionResult()
}
