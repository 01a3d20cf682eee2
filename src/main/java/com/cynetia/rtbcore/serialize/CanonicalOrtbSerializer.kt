package com.cynetia.rtbcore.serialize

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.model.ortb.OrtbRequest

// Plain OpenRTB JSON: the request tree as built, with no Daro-specific fields.
object CanonicalOrtbSerializer {
    /**
     * Emits the tree exactly as built; any Daro fields must come from another serializer.
     */
    fun serialize(request: OrtbRequest): JsonValue = request.toJson()
}
