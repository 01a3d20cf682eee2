/*
 * Ad lifecycle callbacks. Every method defaults to doing nothing, so an implementer overrides only
 * the events it needs.
 */
package droom.daro.ad.core

import droom.daro.ad.core.model.DaroAdError

interface DaroAdListener {
    fun onAdFetchSucceeded() {}
    fun onAdFetchFailed(code: DaroAdError) {}
    fun onAdClick() {}
    fun onAdClosed() {}
    fun onAdImpression() {}
    fun onAdOpened() {}
}
