package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

data class OrtbAppExt(
    var prebidSource: String? = null,
    var daro: JsonValue? = null,
) {
    fun toJsonOrNull(): JsonValue? {
        val pairs = mutableListOf<Pair<String, JsonValue>>()
        // prebidSource is nested as prebid.source, not written at the top level.
        prebidSource?.let {
            "prebid" to JsonValue.JsonObject(listOf(
                "source" to JsonValue.JsonString(it)
            ))
        }?.let { pairs.add(it) }
        daro?.let { "daro" to it }?.let { pairs.add(it) }
        // Returns null instead of an empty object so callers can drop the ext key.
        return if (pairs.isEmpty()) null else JsonValue.JsonObject(pairs)
    }
}
