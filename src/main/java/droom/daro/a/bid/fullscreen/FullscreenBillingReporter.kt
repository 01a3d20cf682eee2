/*
 * Reports impressions, clicks and billing notices for one selected fullscreen bid. Impressions and
 * clicks each start a coroutine on the main dispatcher, and the helper classes read this
 * reporter's public fields. Billing notices are fired on the IO dispatcher.
 */
package droom.daro.a.bid.fullscreen

import android.content.Context
import com.cynetia.rtbcore.view.DaroBillingReporter
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContext
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reports impressions, clicks and billing notices for interstitial
 * and rewarded ads.
 */
internal class FullscreenBillingReporter(
    val context: Context,
    val repository: DaroRemoteRepository,
    val selectedBid: DaroRtbSelectedBid,
    rewarded: Boolean,
) : DaroBillingReporter {

    val lifecycleContext: DaroCreativeLifecycleContext = selectedBid.lifecycleContext
    /**
     * formatName is "rewarded" or "interstitial"; width and height are null when the candidate has
     * no size.
     */
    internal val adType = FullscreenAdType(
        formatName = if (rewarded) "rewarded" else "interstitial",
        width = lifecycleContext.candidate.size?.width,
        height = lifecycleContext.candidate.size?.height,
    )

    override fun reportImpression(context: DaroCreativeLifecycleContext) {
        // Each call makes a new scope that is not tied to any lifecycle, so repeated calls send
        // repeated reports.
        CoroutineScope(Dispatchers.Main).launch {
            ImpressionReportCoroutine(this@FullscreenBillingReporter).run()
        }
    }

    override fun reportClick(context: DaroCreativeLifecycleContext) {
        CoroutineScope(Dispatchers.Main).launch {
            ClickReportCoroutine(this@FullscreenBillingReporter).run()
        }
    }

    override fun fireBillingNotice(context: DaroCreativeLifecycleContext) {
        // Without a billing notice URL nothing is launched and the call returns silently.
        val billingNoticeUrl = lifecycleContext.candidate.billingNoticeUrl ?: return
        // Fire-and-forget on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            TrackingUrlFireCoroutine(billingNoticeUrl).run()
        }
    }
}
