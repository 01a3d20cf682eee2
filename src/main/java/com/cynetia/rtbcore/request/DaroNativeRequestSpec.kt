package com.cynetia.rtbcore.request

/**
 * Native layout for a placement: the native asset request (asset ids, required flags, asset params)
 * plus the top-level context parameters.
 *
 * Context values are stored as given.
 *
 * @property version Native spec version; defaults to [SUPPORTED_VERSION].
 * @property context Context type; `null` omits it.
 * @property plcmttype Placement type; `null` omits it.
 * @property assets The asset entries.
 */
data class DaroNativeRequestSpec(
    val version: String = SUPPORTED_VERSION,
    val context: Int? = null,
    val plcmttype: Int? = null,
    val assets: List<DaroNativeAssetSpec>,
) {
    /**
     * Used as the default for version, so a spec built without an explicit version always reports
     * this value.
     */
    companion object {
        /** The native spec version used by default. */
        const val SUPPORTED_VERSION = "1.2"
    }
}
