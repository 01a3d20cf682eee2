package droom.daro.ad.interstitial

/**
 * Builds a one-line summary of the plan's mode, creatives and size for log messages.
 */
internal fun DaroFullscreenRenderPlan.logContext(): String {
    val mode =
        when (this) {
            is DaroFullscreenRenderPlan.Vast -> "vast"
            is DaroFullscreenRenderPlan.Html -> "html"
        }
    return "renderPlan=$mode primary=$primary companion=$companion width=$width height=$height rewarded=$rewarded"
}
