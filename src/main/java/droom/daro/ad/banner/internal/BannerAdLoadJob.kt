/*
 * Requests a banner from the repository at the banner type's width and height, then reports the
 * outcome through the callback as either a success carrying the winning bid's markup or an error.
 */
package droom.daro.ad.banner.internal

import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.repository.model.BannerAdResult

internal suspend fun BannerAdLoader.loadBannerAd(
  adUnitId: String,
  adType: DaroBannerType,
  position: DaroBannerPosition,
  callback: (BannerAdLoadResult) -> Unit,
) {
  try {
    val result = repository.requestBannerAd(
      context = context,
      adUnitId = adUnitId,
      width = adType.width,
      height = adType.height,
      position = position,
    )
    when (result) {
      is BannerAdResult.Success -> {
        val adMarkup = result.selectedBid.bid.adMarkup
        // Null or whitespace-only markup has nothing to render, so it is reported as
        // INVALID_MARKUP instead of success.
        if (adMarkup.isNullOrBlank()) {
          callback(BannerAdLoadResult.Error(DaroAdError.INVALID_MARKUP))
        } else {
          callback(
            BannerAdLoadResult.Success(
              htmlContent = adMarkup,
              adUnitId = adUnitId,
              response = result.response,
              selectedBid = result.selectedBid,
            ),
          )
        }
      }

      is BannerAdResult.Error -> {
        callback(BannerAdLoadResult.Error(result.error))
      }
    }
  } catch (e: Exception) {
    // Any exception thrown in the try block, not only parse failures, is reported as
    // PARSING_ERROR.
    callback(BannerAdLoadResult.Error(DaroAdError.PARSING_ERROR))
  }
}
