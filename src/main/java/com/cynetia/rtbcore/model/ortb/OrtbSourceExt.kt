package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * OMID parameter를 담는 source ext.
 */
data class OrtbSourceExt(
    var omidpn: String? = null,
    var omidpv: String? = null,
) {
    /** 두 값 모두 null이면 null, 하나라도 있으면 object. */
    fun toJsonOrNull(): JsonValue? {
        val kv = buildList {
            omidpn?.let { add("omidpn" to JsonValue.JsonString(it)) }
            omidpv?.let { add("omidpv" to JsonValue.JsonString(it)) }
        }
        // Null here lets OrtbSource skip the ext key when neither OMID value is set.
        return if (kv.isEmpty()) null else JsonValue.JsonObject(kv)
    }
}
