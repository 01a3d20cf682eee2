/*
 * Reports a click for the selected bid by reading the reporter's context, repository, ad type and
 * bid data at the moment it runs.
 */
package droom.daro.a.bid.fullscreen

internal class ClickReportCoroutine(
    private val reporter: FullscreenBillingReporter,
) {
    suspend fun run() {
        reporter.repository.reportClick(
            context = reporter.context,
            adUnitId = reporter.lifecycleContext.adUnitId,
            adType = reporter.adType,
            adInfo = reporter.selectedBid.adInfo,
            privacySignals = reporter.selectedBid.privacySignals,
        )
    }
}
