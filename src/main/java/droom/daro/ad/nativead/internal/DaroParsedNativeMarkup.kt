/*
 * Pairs the decoded native payload with the normalized markup it came from.
 */
package droom.daro.ad.nativead.internal

import droom.daro.ad.network.model.DaroAdResponse

internal data class DaroParsedNativeMarkup(
    val markup: DaroAdResponse.NativeAdMarkup,
    val normalizedMarkup: String
)
