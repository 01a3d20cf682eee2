package droom.daro.ad.core.model

/** Why an ad could not be fetched or shown. */
enum class DaroAdError {
    SDK_NOT_INITIALIZED,
    NO_FILL,
    NETWORK_ERROR,
    INVALID_RESPONSE,
    INVALID_MARKUP,
    /**
     * A fullscreen load also reports any exception it catches as PARSING_ERROR.
     */
    PARSING_ERROR,
    TIMEOUT,
    INTERNAL_ERROR,
}
