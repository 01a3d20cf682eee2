/*
 * Lists banner sizes in dp, each reported under the format name banner.
 */
package droom.daro.ad.banner

import droom.daro.ad.core.model.DaroAdType

/** Banner sizes, in dp. */
enum class DaroBannerType(override val width: Int, override val height: Int) : DaroAdType {
    BANNER(320, 50);

    override val formatName: String = "banner"
}
