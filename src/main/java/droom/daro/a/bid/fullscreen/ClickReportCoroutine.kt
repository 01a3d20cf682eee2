package droom.daro.a.bid.fullscreen

internal class ClickReportCoroutine(
    private val bidder: FullscreenBillingReporter,
) {
    suspend fun run() {
        // Reports against the reporter's own lifecycle context, not the one passed to reportClick.
        bidder.repository.reportClick(
            context = bidder.context,
            adUnitId = bidder.lifecycleContext.adUnitId,
            adType = bidder.adType,
            adInfo = bidder.selectedBid.adInfo,
            privacySignals = bidder.selectedBid.privacySignals,
        )
    }
}
