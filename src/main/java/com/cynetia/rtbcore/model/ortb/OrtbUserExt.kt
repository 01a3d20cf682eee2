/*
 * Writes the consent string into a JSON object, returning null when no field was appended so the
 * caller can leave the object out.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

import droom.daro.sdk.bid.json.StringFieldAppender

/**
 * `user.ext.*`.
 */

data class OrtbUserExt(
    var consent: String? = null
) {
    fun toJsonOrNull(): JsonValue? {
        val fields = ArrayList<Pair<String, JsonValue>>()
        // Appends a string field to the list.
        consent?.let { StringFieldAppender.addStringField(it, "consent", fields) }
        return if (fields.isEmpty()) null else JsonValue.JsonObject(fields)
    }
}
