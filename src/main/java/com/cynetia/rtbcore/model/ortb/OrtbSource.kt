package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/** Source 블록. OMID 관련 필드를 담을 수 있다. */
data class OrtbSource(
    var tid: String,
    var ext: OrtbSourceExt? = null,
) {
    fun toJson(): JsonValue = JsonValue.JsonObject(
        buildList {
            add("tid" to JsonValue.JsonString(tid))
            // An ext whose OMID fields are both null is omitted, not serialized as an empty
            // object.
            ext?.toJsonOrNull()?.let { add("ext" to it) }
        },
    )
}
