/*
 * Starts full-screen ad loads by launching a coroutine on the main dispatcher that runs
 * runFullscreenAdLoad with the callback. The markupResolver defaults to
 * DaroFullscreenAdMarkupResolver::resolve and can be swapped through the constructor.
 */
package droom.daro.ad.interstitial

import android.content.Context
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.repository.DaroRemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FullscreenAdLoader(
    val context: Context,
    val repository: DaroRemoteRepository,
    val markupResolver: suspend (Context, String, DaroPrivacySignals) -> String =
        DaroFullscreenAdMarkupResolver::resolve
) : DaroFullscreenAdLoader {
    override fun loadAd(
        adUnitId: String,
        rewarded: Boolean,
        callback: (FullscreenAdLoadResult) -> Unit
    ) {
        // Each call builds its own scope, so no job is kept between loads, and loadAd returns
        // without waiting for the result.
        CoroutineScope(Dispatchers.Main).launch {
            runFullscreenAdLoad(adUnitId, rewarded, callback)
        }
    }
}
