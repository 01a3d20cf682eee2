/*
 * Enumerates the five failure causes carried by DaroCreativeLoadResult.Failed.
 */
package com.cynetia.rtbcore.view

enum class DaroCreativeFailureReason {
    MISSING_MARKUP,
    PARSE_FAILURE,
    UNSUPPORTED_FORMAT,
    LOAD_TIMEOUT,
    PREBID_FAILURE,
}
