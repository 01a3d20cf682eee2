/*
 * Contract for loading a fullscreen ad asynchronously and delivering the outcome through a
 * callback.
 */
package droom.daro.ad.interstitial

internal interface DaroFullscreenAdLoader {
    fun loadAd(
        adUnitId: String,
        rewarded: Boolean,
        callback: (FullscreenAdLoadResult) -> Unit
    )
}
