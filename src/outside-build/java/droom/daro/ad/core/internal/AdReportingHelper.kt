package droom.daro.ad.core.internal

import android.content.Context
import android.util.Log

import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdType
import droom.daro.ad.repository.model.AdInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Helper object for reporting ad events (impressions and clicks).
 */
internal object AdReportingHelper {

    /**
     * Report an impression for an ad unit.
     *
     * @param context Context
     * @param adUnitId The ad unit identifier
     * @param adType The type of ad
     * @param adInfo The ad information
     * @param adListener Optional listener
     * @param impressionTrackingUrls Optional list of tracking URLs to fire
     */
    fun reportImpression(
        context: Context,
        adUnitId: String,
        adType: DaroAdType,
        adInfo: AdInfo,
        adListener: DaroAdListener?,
        impressionTrackingUrls: List<String> = emptyList()
    ) {
        Log.d("AdReportingHelper", "Reporting impression for adUnitId: $adUnitId")

        // A new scope on the main dispatcher is made per call, so this returns before the
        // impression is sent and the send runs later on the main thread. No caller holds the
        // scope, so leaving a screen never cancels the send.
        CoroutineScope(Dispatchers.Main).launch {
            sendImpression(
                context = context,
                adUnitId = adUnitId,
                adType = adType,
                adInfo = adInfo,
                adListener = adListener,
                impressionTrackingUrls = impressionTrackingUrls
            )
        }
    }

    /**
     * Report a click for an ad unit.
     *
     * @param context Context
     * @param adUnitId The ad unit identifier
     * @param adType The type of ad
     * @param adInfo The ad information
     * @param adListener Optional listener
     * @param clickTrackingUrls Optional list of tracking URLs to fire
     */
    fun reportClick(
        context: Context,
        adUnitId: String,
        adType: DaroAdType,
        adInfo: AdInfo,
        adListener: DaroAdListener?,
        clickTrackingUrls: List<String> = emptyList()
    ) {
        Log.d("AdReportingHelper", "Reporting click for adUnitId: $adUnitId")

        // Same pattern as impressions: the call returns at once, and the click send runs later on
        // the main thread in a scope nobody cancels.
        CoroutineScope(Dispatchers.Main).launch {
            sendClick(
                context = context,
                adUnitId = adUnitId,
                adType = adType,
                adInfo = adInfo,
                adListener = adListener,
                clickTrackingUrls = clickTrackingUrls
            )
        }
    }
}
