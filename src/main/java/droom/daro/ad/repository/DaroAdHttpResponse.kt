package droom.daro.ad.repository

import droom.daro.ad.network.model.DaroAdResponse

/**
 * Outcome of one ad request, split so callers can treat no-fill differently from errors.
 */
internal sealed class DaroAdHttpResponse {
    /**
     * Only built from a 200 response whose body decoded.
     */
    data class Success(val body: DaroAdResponse) : DaroAdHttpResponse()

    /** HTTP 204 No Fill — server explicitly has no creative to serve for these params. */
    object NoFill : DaroAdHttpResponse()

    /** Other non-200 statuses, an empty 200 body, or a body that failed to decode. */
    data class Invalid(val reason: String) : DaroAdHttpResponse()

    /** Reading the response body failed with an I/O error. */
    data class NetworkFailure(val reason: String) : DaroAdHttpResponse()
}
