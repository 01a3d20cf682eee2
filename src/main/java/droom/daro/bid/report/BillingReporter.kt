/*
 * Reports billing events for one selected RTB bid. Impressions and clicks go to the remote
 * repository on the main dispatcher and are then passed to the optional ad listener. A billing
 * notice URL, if the candidate has one, is fired on the IO dispatcher. All three callbacks use the
 * lifecycle context captured from the bid, not the one passed in. Each call launches in a new
 * coroutine scope that nothing else holds.
 */
package droom.daro.bid.report

import android.content.Context

import com.cynetia.rtbcore.view.DaroBillingReporter
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContext

import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.ad.util.LinkFireUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BillingReporter(
    private val context: Context,
    private val repository: DaroRemoteRepository,
    private val adType: DaroBannerType,
    private val selectedBid: DaroRtbSelectedBid,
    private val adListener: DaroAdListener?
) : DaroBillingReporter {

    /**
     * Read once at construction, so every callback uses this bid's ad unit ID and candidate.
     */
    val lifecycleContext: DaroCreativeLifecycleContext = selectedBid.lifecycleContext

    override fun reportImpression(context: DaroCreativeLifecycleContext) {
        CoroutineScope(Dispatchers.Main).launch {
            repository.reportImpression(
                this@BillingReporter.context,
                lifecycleContext.adUnitId,
                adType,
                // Impressions are reported without the burl, which is fired separately
                selectedBid.adInfo.copy(burl = null),
                selectedBid.privacySignals
            )
            // Runs after the repository call in the same coroutine, so the listener hears of the
            // impression only after it is reported.
            adListener?.onAdImpression()
        }
    }

    override fun reportClick(context: DaroCreativeLifecycleContext) {
        CoroutineScope(Dispatchers.Main).launch {
            repository.reportClick(
                this@BillingReporter.context,
                lifecycleContext.adUnitId,
                adType,
                selectedBid.adInfo,
                selectedBid.privacySignals
            )
            adListener?.onAdClick()
        }
    }

    override fun fireBillingNotice(context: DaroCreativeLifecycleContext) {
        // Returns without firing anything when the candidate has no billing notice URL.
        val url = lifecycleContext.candidate.billingNoticeUrl ?: return
        CoroutineScope(Dispatchers.IO).launch {
            LinkFireUtil.fireTrackingUrl(url)
        }
    }
}
