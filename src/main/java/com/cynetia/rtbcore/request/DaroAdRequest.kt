/*
 * Pairs a canonical OpenRTB request with its wire form. The canonical form is serialized to JSON
 * for inspection, and the wire form supplies the body and content type sent over transport.
 */
package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.model.ortb.OrtbRequest
import com.cynetia.rtbcore.serialize.CanonicalOrtbSerializer

/**
 * The internal constructor means instances can be created only within this module.
 */
class DaroAdRequest internal constructor(
    internal val canonical: OrtbRequest,
    internal val wire: DaroWireAdRequest
) {
    /**
     * Serialized again on every read and never cached.
     */
    val canonicalJson: JsonValue
        get() = CanonicalOrtbSerializer.serialize(canonical)

    /**
     * Encoded anew each time it is read.
     */
    val transportBody: String
        get() = wire.encodedBody()

    val transportContentType: String
        get() = wire.contentType

    /**
     * Equality and the hash use only canonical and wire, so two requests match exactly when both
     * parts are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DaroAdRequest) return false
        return canonical == other.canonical && wire == other.wire
    }

    override fun hashCode(): Int {
        var result = canonical.hashCode()
        result = 31 * result + wire.hashCode()
        return result
    }
}
