package com.cynetia.rtbcore

/**
 * Holds the request layer's contract version.
 */
object RtbCore {
    /** Pinned contract version of the request layer. */
    const val CONTRACT_VERSION: String = "request-layer@pinned"
}
