package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * Device extension.
 */
data class OrtbDeviceExt(
    var daro: JsonValue? = null
) {
    /** Returns null if daro is null */
    fun toJsonOrNull(): JsonValue? {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        daro?.let { fields.add("daro" to it) }
        // With daro null the list stays empty, so null is returned and the caller drops "ext".
        return if (fields.isEmpty()) null else JsonValue.JsonObject(fields)
    }
}
