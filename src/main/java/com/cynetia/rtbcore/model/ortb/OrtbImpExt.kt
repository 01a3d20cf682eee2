/*
 * Builds a JSON object holding only whichever of the two optional values are non-null.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

data class OrtbImpExt(
    var daro: JsonValue? = null,
    var prebid: JsonValue? = null,
) {
    fun toJsonOrNull(): JsonValue? {
        val fields = buildList<Pair<String, JsonValue>> {
            daro?.let { add("daro" to it) }
            prebid?.let { add("prebid" to it) }
        }
        // When both are null, this returns null rather than an empty object.
        return if (fields.isEmpty()) null else JsonValue.JsonObject(fields)
    }
}
