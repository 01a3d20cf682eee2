/*
 * Serializes the user block to a JSON object holding consent when it is set.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * ORTB User 블록.
 */
data class OrtbUser(
    var consent: String? = null,
) {
    fun toJson(): JsonValue {
        val kv = buildList {
            consent?.let { add("consent" to JsonValue.JsonString(it)) }
        }
        // With consent null this still returns an empty object, not null.
        return JsonValue.JsonObject(kv)
    }
}
