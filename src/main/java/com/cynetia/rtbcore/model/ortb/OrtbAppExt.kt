/*
 * Holds app extension fields and turns them into an ext object that nests prebidSource under
 * prebid.source and passes daro through as is; it returns null when both are null.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

data class OrtbAppExt(
    var prebidSource: String? = null,
    var daro: JsonValue? = null,
) {
    fun toJsonOrNull(): JsonValue? {
        val pairs = mutableListOf<Pair<String, JsonValue>>()
        prebidSource?.let { pairs.add("prebid" to JsonValue.JsonObject(listOf("source" to JsonValue.JsonString(it)))) }
        daro?.let { pairs.add("daro" to it) }
        return if (pairs.isEmpty()) null else JsonValue.JsonObject(pairs)
    }
}
