/*
 * Loads a native ad through the loader's repository and turns each outcome except cancellation
 * into callbacks. On success it builds the ad and hands it to the callback. Error results,
 * AdFetchException and any other exception all end in onAdFetchFailed.
 */
package droom.daro.bid.error

import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.nativead.DaroNativeAdLoader
import droom.daro.ad.repository.model.NativeAdResult
import kotlinx.coroutines.CancellationException

class LoadNativeAdJob(private val loader: DaroNativeAdLoader) {
    suspend fun execute() {
        try {
            when (
                val result = loader.repository.loadNativeAd(
                    context = loader.context,
                    adUnitId = loader.adUnitId,
                    capability = loader.renderCapability
                )
            ) {
                is NativeAdResult.Success -> {
                    val nativeAd = loader.buildNativeAd(result)
                    // If the callback throws, onAdFetchSucceeded is skipped and the generic catch
                    // reports PARSING_ERROR instead.
                    loader.callback?.invoke(nativeAd)
                    loader.adListener?.onAdFetchSucceeded()
                }
                is NativeAdResult.Error -> {
                    loader.adListener?.onAdFetchFailed(result.error)
                }
            }
        } catch (e: AdFetchException) {
            loader.adListener?.onAdFetchFailed(e.error)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as
            // PARSING_ERROR.
            throw e
        } catch (e: Exception) {
            loader.adListener?.onAdFetchFailed(DaroAdError.PARSING_ERROR)
        }
    }
}
