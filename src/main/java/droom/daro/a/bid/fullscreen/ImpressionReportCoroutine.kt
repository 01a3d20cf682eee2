/*
 * Reports an impression for the selected bid with the reporter's shared data. Unlike click
 * reports, the adInfo sent has burl set to null.
 */
package droom.daro.a.bid.fullscreen

internal class ImpressionReportCoroutine(
    private val reporter: FullscreenBillingReporter,
) {
    suspend fun run() {
        reporter.repository.reportImpression(
            context = reporter.context,
            adUnitId = reporter.lifecycleContext.adUnitId,
            adType = reporter.adType,
            adInfo = reporter.selectedBid.adInfo.copy(burl = null),
            privacySignals = reporter.selectedBid.privacySignals,
        )
    }
}
