/*
 * Turns creative lifecycle events into billing reports. Impressions and clicks run their report
 * jobs on the main dispatcher, and the billing notice URL is fired on the IO dispatcher. The jobs
 * read this reporter's Android context, selected bid, lifecycle context and listener.
 */
package droom.daro.bid.callback

import android.content.Context
import com.cynetia.rtbcore.view.DaroBillingReporter
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContext
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.nativead.internal.NativeAdType
import droom.daro.ad.network.DaroRtbSelectedBid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class NativeBillingReporter(
    val context: Context,
    val selectedBid: DaroRtbSelectedBid,
    val listener: DaroAdListener?
) : DaroBillingReporter {

    val lifecycleContext = selectedBid.lifecycleContext
    val nativeAdType = NativeAdType()

    override fun reportImpression(context: DaroCreativeLifecycleContext) {
        // Each event launches in a new scope that is not tied to any lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            ReportImpressionJob(this@NativeBillingReporter).execute()
        }
    }

    override fun reportClick(context: DaroCreativeLifecycleContext) {
        CoroutineScope(Dispatchers.Main).launch {
            ReportClickJob(this@NativeBillingReporter).execute()
        }
    }

    override fun fireBillingNotice(context: DaroCreativeLifecycleContext) {
        // If the candidate has no billing notice URL, nothing is fired.
        val noticeUrl = lifecycleContext.candidate.billingNoticeUrl ?: return
        CoroutineScope(Dispatchers.IO).launch {
            FireTrackingUrlJob(noticeUrl).execute()
        }
    }
}
