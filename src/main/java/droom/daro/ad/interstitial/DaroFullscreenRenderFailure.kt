/*
 * Holds a failed fullscreen render's phase, its DaroAdError and a message.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.core.model.DaroAdError

data class DaroFullscreenRenderFailure(
    val phase: DaroFullscreenRenderFailurePhase,
    val error: DaroAdError,
    val message: String,
)
