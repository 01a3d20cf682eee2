/*
 * Describes the native format: named native, with no fixed width or height.
 */
package droom.daro.ad.nativead.internal

import droom.daro.ad.core.model.DaroAdType

internal class NativeAdType : DaroAdType {
    override val formatName: String = "native"
    override val width: Int? = null
    override val height: Int? = null
}
