package droom.daro.ad.interstitial

/**
 * Width and height are nullable, so callers must supply their own size when either is absent.
 */
internal data class DisplayResource(
    val html: String,
    val embedHtml: String,
    val width: Int?,
    val height: Int?,
    val primary: DaroFullscreenRenderPlan.PrimaryCreative,
    val iframe: Boolean,
)
