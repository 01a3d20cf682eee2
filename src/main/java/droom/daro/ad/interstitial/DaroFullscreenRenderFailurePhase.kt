package droom.daro.ad.interstitial

/** The step of fullscreen rendering at which a creative failed. */
enum class DaroFullscreenRenderFailurePhase {
    WRAPPER_RESOLVE,
    MEDIA_LOAD,
    MARKUP_PARSE,
    SHOW,
    /**
     * For a failure that no named step covers.
     */
    UNKNOWN,
}
