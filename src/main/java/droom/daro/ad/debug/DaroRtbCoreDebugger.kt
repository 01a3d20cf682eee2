/*
 * Builds a banner bid request with a fresh factory on the IO dispatcher. It reduces the outcome to
 * a preview result that holds the transport body and content type, or an error name. The callback
 * gets one result per call, whether the build succeeds, fails or throws.
 */
package droom.daro.ad.debug

import android.content.Context
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.network.DaroRtbAdRequestFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds one banner request outside the SDK's repository, so it works without DaroSdk.init. */
internal object DaroRtbCoreDebugger {
    suspend fun buildBannerPreview(
        appKey: String,
        adUnitId: String,
        width: Int,
        height: Int,
        position: DaroBannerPosition,
        appContext: Context,
        testMode: Boolean,
        callback: (DaroRtbRequestPreviewResult) -> Unit,
    ) {
        val result = try {
            withContext(Dispatchers.IO) {
                val factory = DaroRtbAdRequestFactory(appKey = appKey, testMode = testMode)
                when (val built = factory.build(appContext, factory.bannerInput(adUnitId, width, height, position))) {
                    is DaroAdRequestBuildResult.Success ->
                        DaroRtbRequestPreviewResult.Success(built.request.transportBody, built.request.transportContentType)
                    is DaroAdRequestBuildResult.Failure -> DaroRtbRequestPreviewResult.Failure(built.error.name)
                }
            }
        } catch (e: Exception) {
            // A thrown exception becomes a failure named by its class and message, e.g.
            // "IllegalStateException: ...", so the callback still runs.
            DaroRtbRequestPreviewResult.Failure("${e.javaClass.simpleName}: ${e.message}")
        }
        // Runs in the caller's context, after withContext has returned from IO.
        callback(result)
    }
}
