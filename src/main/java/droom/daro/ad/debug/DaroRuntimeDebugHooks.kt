package droom.daro.ad.debug

import droom.daro.ad.network.model.DaroAdResponse

/**
 * Every hook here is a pass-through or no-op: markup comes back unchanged, HTTP messages go on to
 * [DaroHttpTrafficLogger], fixture responses are null and tracking is never skipped.
 */
internal object DaroRuntimeDebugHooks {
    fun shouldSkipFixtureTracking(impId: String): Boolean = false

    fun resolveFullscreenMarkup(adMarkup: String): String = adMarkup

    fun bannerFixtureResponse(
        width: Int,
        height: Int
    ): DaroAdResponse? = null

    fun nativeFixtureResponse(videoRequested: Boolean): DaroAdResponse? = null

    fun fullscreenFixtureResponse(
        adUnitId: String,
        rewarded: Boolean,
        width: Int,
        height: Int
    ): DaroAdResponse? = null

    fun redactHttpMessage(message: String): String = message

    fun httpError(message: String) = DaroHttpTrafficLogger.error(message)

    fun httpDebug(message: String) = DaroHttpTrafficLogger.debug(message)
}
