package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * Request 레벨 ext.
 */
data class OrtbRequestExt(
    /** prebid 블록 (있다면). */
    var prebid: JsonValue? = null,
    /** daro 블록 (있다면). */
    var daro: JsonValue? = null,
) {
    /** 값이 하나라도 있으면 object JSON, 모두 없으면 null. */
    fun toJsonOrNull(): JsonValue? {
        // prebid is added before daro, so output order is fixed whatever was set first.
        val kv = buildList {
            prebid?.let { add("prebid" to it) }
            daro?.let { add("daro" to it) }
        }
        // Returns null rather than an empty object so callers can omit the ext key altogether.
        return if (kv.isEmpty()) null else JsonValue.JsonObject(kv)
    }
}
