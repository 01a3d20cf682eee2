package droom.daro.bid.callback

import droom.daro.ad.DaroSdk

/**
 * Job: 노출 보고.
 */
internal class ReportImpressionJob(private val reporter: NativeBillingReporter) {
    suspend fun execute() {
        val repository = DaroSdk.getDefaultRepository()
        // Copies the selected bid's ad info so the bid itself is left unchanged.
        // Same ad info, with burl cleared
        val adInfoWithoutBurl = reporter.selectedBid.adInfo.copy(burl = null)
        // Reports the copy, so burl is always null in impression reports.
        repository.reportImpression(
            context = reporter.context,
            adUnitId = reporter.lifecycleContext.adUnitId,
            adType = reporter.nativeAdType,
            adInfo = adInfoWithoutBurl,
            privacySignals = reporter.selectedBid.privacySignals
        )
        
        // Notified only after the report call returns without throwing.
        reporter.listener?.onAdImpression()
    }
}
