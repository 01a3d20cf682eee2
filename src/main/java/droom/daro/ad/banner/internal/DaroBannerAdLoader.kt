/*
 * Contract for starting a banner load whose result arrives through a callback; position defaults
 * to UNKNOWN when omitted.
 */
package droom.daro.ad.banner.internal

import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType

internal interface DaroBannerAdLoader {
  fun loadAd(
    adUnitId: String,
    adType: DaroBannerType,
    position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
    callback: (BannerAdLoadResult) -> Unit
  )
}
