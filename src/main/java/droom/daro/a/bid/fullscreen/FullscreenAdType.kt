/*
 * Describes a fullscreen ad's format name and optional pixel size.
 */
package droom.daro.a.bid.fullscreen

import droom.daro.ad.core.model.DaroAdType

internal data class FullscreenAdType(
    override val formatName: String,
    override val width: Int?,
    override val height: Int?,
) : DaroAdType
