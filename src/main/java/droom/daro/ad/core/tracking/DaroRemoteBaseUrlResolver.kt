package droom.daro.ad.core.tracking

/** The ad server's base URL: the JVM system property `daro.baseUrl` when set, else the default. */
internal object DaroRemoteBaseUrlResolver {
    const val DEFAULT_BASE_URL = "https://api.bid.example/"

    /**
     * Read on every call, so a property set later takes effect. A blank value falls back to the
     * default.
     */
    fun resolve(): String = System.getProperty("daro.baseUrl")?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
}
