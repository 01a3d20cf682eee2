package com.cynetia.rtbcore.request

/** Video placement type. */
enum class DaroVideoPlacement {
    /**
     * Only the names are declared here; no wire codes are attached to these constants.
     */
    INTERSTITIAL,
    REWARDED,
    INLINE,
}
