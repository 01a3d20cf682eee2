package droom.daro.a.bid.fullscreen

internal class ImpressionReportCoroutine(
    private val bidder: FullscreenBillingReporter,
) {
    suspend fun run() {
        bidder.repository.reportImpression(
            context = bidder.context,
            adUnitId = bidder.lifecycleContext.adUnitId,
            adType = bidder.adType,
            adInfo = bidder.selectedBid.adInfo.copy(burl = null),
            privacySignals = bidder.selectedBid.privacySignals,
        )
    }
}
