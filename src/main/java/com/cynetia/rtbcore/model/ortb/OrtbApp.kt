/*
 * Describes an app and turns it into a JsonValue object with the keys name, bundle, ver and ext,
 * in that order; bundle and ver are always written.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

data class OrtbApp(
    var id: String?,
    var bundle: String,
    var ver: String,
    var name: String? = null,
    var ext: OrtbAppExt? = null,
) {

    fun toJson(): JsonValue {
        val pairs = mutableListOf<Pair<String, JsonValue>>()
        name?.let { pairs.add("name" to JsonValue.JsonString(it)) }
        pairs.add("bundle" to JsonValue.JsonString(bundle))
        pairs.add("ver" to JsonValue.JsonString(ver))
        // ext is left out when its fields yield no object, so an empty ext is never sent.
        ext?.toJsonOrNull()?.let { pairs.add("ext" to it) }
        return JsonValue.JsonObject(pairs)
    }
}
