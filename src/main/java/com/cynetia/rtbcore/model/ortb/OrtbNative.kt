/*
 * Turns the request string, version and integer list into a JSON object.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

data class OrtbNative(
    var request: String,
    var ver: String,
    var api: List<Int> = emptyList(),
) {
    fun toJson(): JsonValue {
        val fields = buildList<Pair<String, JsonValue>> {
            add("request" to JsonValue.JsonString(request))
            add("ver" to JsonValue.JsonString(ver))
            // An empty api list leaves the key out entirely, while request and ver are always
            // written.
            if (api.isNotEmpty()) add("api" to JsonValue.JsonArray(api.map { JsonValue.JsonInt(it) }))
        }
        return JsonValue.JsonObject(fields)
    }
}
