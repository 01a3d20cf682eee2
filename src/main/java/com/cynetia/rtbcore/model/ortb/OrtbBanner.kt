/*
 * Describes a banner slot and turns it into a JsonValue object; w and h are always written, while
 * format, pos, topframe and api appear only when set.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

data class OrtbBanner(
    var w: Int,
    var h: Int,
    var format: List<OrtbFormat>,
    var pos: Int? = null,
    var topframe: Int? = null,
    var api: List<Int> = emptyList(),
) {

    fun toJson(): JsonValue {
        val pairs = mutableListOf<Pair<String, JsonValue>>()
        pairs.add("w" to JsonValue.JsonInt(w))
        pairs.add("h" to JsonValue.JsonInt(h))
        // An empty format list leaves the key out instead of writing an empty array; each
        // OrtbFormat writes itself, in list order.
        if (format.isNotEmpty()) {
            val formatsJson = mutableListOf<JsonValue>()
            format.forEach { f ->
                formatsJson.add(f.toJson())
            }
            pairs.add("format" to JsonValue.JsonArray(formatsJson))
        }
        pos?.let { pairs.add("pos" to JsonValue.JsonInt(it)) }
        topframe?.let { pairs.add("topframe" to JsonValue.JsonInt(it)) }
        if (api.isNotEmpty()) {
            // Each api int becomes a JsonInt, so [3, 5] becomes an array holding 3 and 5.
            pairs.add("api" to JsonValue.JsonArray(api.map { JsonValue.JsonInt(it) }))
        }
        return JsonValue.JsonObject(pairs)
    }

}
