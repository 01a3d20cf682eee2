/*
 * Holds regulation signals (a GDPR flag, a US privacy string, a GPP string and GPP section ids)
 * and writes the non-null ones into a JSON object, returning null when no field was appended.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

import droom.daro.sdk.bid.json.StringFieldAppender

data class OrtbRegsExt(
    var gdpr: Int? = null,
    var usPrivacy: String? = null,
    var gpp: String? = null,
    var gppSid: List<Int>? = null
) {
    fun toJsonOrNull(): JsonValue? {
        val fields = ArrayList<Pair<String, JsonValue>>()
        gdpr?.let { fields += "gdpr" to JsonValue.JsonInt(it) }
        // Appends a string field to the list.
        usPrivacy?.let { StringFieldAppender.addStringField(it, "us_privacy", fields) }
        gpp?.let { StringFieldAppender.addStringField(it, "gpp", fields) }
        // An empty list still gives an empty gpp_sid array, since only null is skipped.
        gppSid?.let { sids ->
            fields += "gpp_sid" to JsonValue.JsonArray(sids.map { JsonValue.JsonInt(it) })
        }
        return if (fields.isEmpty()) null else JsonValue.JsonObject(fields)
    }
}
