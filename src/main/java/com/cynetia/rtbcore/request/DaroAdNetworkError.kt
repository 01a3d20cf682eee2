/*
 * Failure reasons a network ad call can report, from encoding a request through transport to
 * server replies.
 */
package com.cynetia.rtbcore.request

enum class DaroAdNetworkError {
    INVALID_REQUEST_ENCODING,
    TRANSPORT_FAILURE,
    TIMEOUT,
    INVALID_RESPONSE,
    NO_FILL,
    SERVER_ERROR
}
