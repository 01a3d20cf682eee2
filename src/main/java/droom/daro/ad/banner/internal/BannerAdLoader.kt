/*
 * Loads banners by starting a coroutine on the main dispatcher that runs loadBannerAd, so the call
 * returns at once and the result reaches the caller only through the callback.
 */
package droom.daro.ad.banner.internal

import android.content.Context
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.repository.DaroRemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BannerAdLoader(
  val context: Context,
  val repository: DaroRemoteRepository
) : DaroBannerAdLoader {
  override fun loadAd(
    adUnitId: String,
    adType: DaroBannerType,
    position: DaroBannerPosition,
    callback: (BannerAdLoadResult) -> Unit
  ) {
    // Each call builds its own scope, so separate loads run independently of one another.
    CoroutineScope(Dispatchers.Main).launch {
      loadBannerAd(
        adUnitId = adUnitId,
        adType = adType,
        position = position,
        callback = callback
      )
    }
  }
}
