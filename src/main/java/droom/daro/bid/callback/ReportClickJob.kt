/*
 * Sends a click report through the SDK's default repository, using the reporter's ad unit and bid
 * data.
 */
package droom.daro.bid.callback

import droom.daro.ad.DaroSdk

/**
 * Job: 클릭 보고.
 */
internal class ReportClickJob(private val reporter: NativeBillingReporter) {
    suspend fun execute() {
        val repository = DaroSdk.getDefaultRepository()
        repository.reportClick(
            context = reporter.context,
            adUnitId = reporter.lifecycleContext.adUnitId,
            adType = reporter.nativeAdType,
            adInfo = reporter.selectedBid.adInfo,
            privacySignals = reporter.selectedBid.privacySignals
        )
        
        // The listener is notified only after reportClick returns without throwing.
        reporter.listener?.onAdClick()
    }
}
