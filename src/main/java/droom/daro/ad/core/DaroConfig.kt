/*
 * Shared SDK constants: network timeouts, retry limits, interstitial and impression timing, and
 * the fixed device, OS and source strings.
 */
package droom.daro.ad.core

object DaroConfig {
    const val DEFAULT_CONNECT_TIMEOUT_MS: Long = 3000
    const val DEFAULT_READ_TIMEOUT_MS: Long = 3000
    const val DEFAULT_WRITE_TIMEOUT_MS: Long = 3000

    const val MAX_RETRY_COUNT: Int = 3
    const val RETRY_DELAY_MS: Long = 1000

    const val INTERSTITIAL_CLOSE_DELAY_SECONDS: Int = 5
    const val IMPRESSION_VISIBILITY_THRESHOLD: Float = 0.5f
    const val IMPRESSION_DURATION_MS: Long = 500

    const val DEVICE_TYPE: String = "PHONE"
    const val OS: String = "android"
    const val SOURCE: String = "daro bid sdk"
}
