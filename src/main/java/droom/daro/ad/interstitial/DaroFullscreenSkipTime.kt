/*
 * Works out the fullscreen skip delay in seconds. A missing or negative value becomes 5, and the
 * result is capped at the video length when one is known. Only VAST plans give a video length.
 */
package droom.daro.ad.interstitial

private const val DEFAULT_FULLSCREEN_SKIP_TIME_SECONDS = 5

internal fun Int?.toFullscreenSkipTimeSeconds(videoDurationSeconds: Int? = null): Int {
    val skipTimeSeconds = this
        ?.takeIf { it >= 0 }
        ?: DEFAULT_FULLSCREEN_SKIP_TIME_SECONDS

    if (videoDurationSeconds == null || videoDurationSeconds < 0) {
        return skipTimeSeconds
    }

    // Example: a skip of 8 with a 6-second video gives 6, and a skip of -1 with no length gives 5.
    return skipTimeSeconds.coerceAtMost(videoDurationSeconds)
}

internal fun DaroFullscreenRenderPlan.videoDurationSeconds(): Int? {
    return when (this) {
        is DaroFullscreenRenderPlan.Vast -> DaroFullscreenRenderPlanner.videoDurationSeconds(vastXml)
        is DaroFullscreenRenderPlan.Html -> null
    }
}
