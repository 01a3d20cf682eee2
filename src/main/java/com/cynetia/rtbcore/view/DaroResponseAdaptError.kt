package com.cynetia.rtbcore.view

/**
 * The reason carried by [DaroResponseAdaptResult.Invalid] when a bid response cannot be adapted.
 */
enum class DaroResponseAdaptError {
    /**
     * The response carries no request id, so it cannot be matched.
     */
    MISSING_REQUEST_ID,

    /**
     * A bid in the response could not be read into its fields.
     */
    MALFORMED_BID
}
