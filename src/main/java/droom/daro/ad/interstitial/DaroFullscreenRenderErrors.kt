/*
 * Classifies Prebid fullscreen render exceptions by matching the lowercased message against lists
 * of phrases. It maps the resulting phase to a DARO error, logs it and returns both. The lists are
 * checked in a fixed order, and the first match wins.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.debug.DaroLogger
import org.prebid.mobile.api.exceptions.AdException

internal object DaroFullscreenRenderErrors {
    /**
     * Keeps only the error from the classification; the classification still logs.
     */
    fun fromPrebid(error: AdException): DaroAdError
        = classifyPrebid(error).error

    fun classifyPrebid(error: AdException): DaroFullscreenRenderFailure {
        // A null message becomes empty, which matches no pattern and so yields UNKNOWN.
        val message = error.message.orEmpty()
        val normalizedMessage = message.lowercase()
        // Order matters because the lists overlap. For example, "vast wrapper failed" contains
        // both "wrapper" and "vast", and it becomes WRAPPER_RESOLVE because network patterns are
        // checked first. Likewise, "invalid vast mediafile" hits "mediafile" before "vast", giving
        // MEDIA_LOAD.
        val phase = when {
            networkErrorPatterns.any { normalizedMessage.contains(it) } ->
                DaroFullscreenRenderFailurePhase.WRAPPER_RESOLVE

            mediaErrorPatterns.any { normalizedMessage.contains(it) } ->
                DaroFullscreenRenderFailurePhase.MEDIA_LOAD

            markupErrorPatterns.any { normalizedMessage.contains(it) } ->
                DaroFullscreenRenderFailurePhase.MARKUP_PARSE

            showErrorPatterns.any { normalizedMessage.contains(it) } ->
                DaroFullscreenRenderFailurePhase.SHOW

            else -> DaroFullscreenRenderFailurePhase.UNKNOWN
        }
        // Content-related phases map to INVALID_MARKUP, while show failures and unclassified
        // failures map to INTERNAL_ERROR.
        val daroError = when (phase) {
            DaroFullscreenRenderFailurePhase.MEDIA_LOAD,
            DaroFullscreenRenderFailurePhase.MARKUP_PARSE,
            DaroFullscreenRenderFailurePhase.WRAPPER_RESOLVE -> DaroAdError.INVALID_MARKUP
            DaroFullscreenRenderFailurePhase.SHOW,
            DaroFullscreenRenderFailurePhase.UNKNOWN -> DaroAdError.INTERNAL_ERROR
        }
        DaroLogger.error(
            TAG,
            "fullscreen render failed phase=$phase error=$daroError message=$message"
        )
        return DaroFullscreenRenderFailure(
            phase = phase,
            error = daroError,
            message = message
        )
    }

    /**
     * Patterns are lowercase so they match the lowercased message. They cover host-lookup failures
     * as well as wrapper-chain terms.
     */
    private val networkErrorPatterns = listOf(
        "server responded with status code",
        "server returned",
        "specified hostname could not be found",
        "unable to resolve host",
        "no address associated with hostname",
        "unknownhostexception",
        "wrapper",
        "vastadtaguri"
    )

    private val mediaErrorPatterns = listOf(
        "no valid media",
        "unable to determine video file size",
        "cannot prerender video",
        "pre-render",
        "prerender",
        "maximum size for preloading",
        "file size",
        "mediafile",
        "media file",
        "preloading failed",
        "file not found",
        "unsupported codecs",
        "video failed",
        "video duration"
    )

    private const val TAG = "DaroFullscreenRenderErrors"

    /**
     * Broad terms such as "vast" and "parse" would match many messages, so placing this list after
     * network and media lets those more specific phases win.
     */
    private val markupErrorPatterns = listOf(
        "vast",
        "invalid ad response",
        "xml parsing",
        "schema validation",
        "creative duration is invalid",
        "malformed",
        "parse"
    )

    /**
     * Checked last, so a message that matches any earlier list never reaches SHOW.
     */
    private val showErrorPatterns = listOf(
        "show failed",
        "failed to show",
        "fullscreen ad is not loaded"
    )
}
