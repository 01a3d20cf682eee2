/*
 * Serializes optional privacy flags into a JSON object, writing only non-null fields under
 * snake_case keys.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

data class OrtbRegs(
    var coppa: Int? = null,
    var gdpr: Int? = null,
    var usPrivacy: String? = null,
    var gpp: String? = null,
    var gppSid: List<Int>? = null,
) {
    fun toJson(): JsonValue {
        val fields = buildList<Pair<String, JsonValue>> {
            coppa?.let { add("coppa" to JsonValue.JsonInt(it)) }
            gdpr?.let { add("gdpr" to JsonValue.JsonInt(it)) }
            usPrivacy?.let { add("us_privacy" to JsonValue.JsonString(it)) }
            gpp?.let { add("gpp" to JsonValue.JsonString(it)) }
            // An empty but non-null gppSid still writes an empty gpp_sid array.
            gppSid?.let { sids -> add("gpp_sid" to JsonValue.JsonArray(sids.map { JsonValue.JsonInt(it) })) }
        }
        // With every field null, this returns an empty object, not null.
        return JsonValue.JsonObject(fields)
    }
}
