package droom.daro.bid.callback

import droom.daro.ad.DaroSdk

/**
 * Job: 노출 보고.
 */
internal class ReportImpressionJob(private val reporter: NativeBillingReporter) {
    suspend fun execute() {
        val repository = DaroSdk.getDefaultRepository()
        // Copies the selected bid's ad info so the bid itself is left unchanged.
        val bidAdInfo = reporter.selectedBid.adInfo
        // Same ad info, with its last field cleared
        val originalAdInfo = bidAdInfo.copy(
            bidAdInfo.component1(),
            bidAdInfo.component2(),
            bidAdInfo.component3(),
            bidAdInfo.component4(),
            bidAdInfo.component5(),
            bidAdInfo.component6(),
            null
        )
        // Reports the copy, so the seventh field is always null in impression reports.
        repository.reportImpression(
            context = reporter.context,
            adUnitId = reporter.lifecycleContext.adUnitId,
            adType = reporter.nativeAdType,
            adInfo = originalAdInfo,
            privacySignals = reporter.selectedBid.privacySignals
        )
        
        // Notified only after the report call returns without throwing.
        reporter.listener?.onAdImpression()
    }
}
