/*
 * Serializes the root bid request into a JsonValue object tree. Each nested block supplies its own
 * JSON, and the results are placed under fixed keys in a set order, with optional fields omitted
 * when null.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * ORTB Bid Request 루트.
 */
data class OrtbRequest(
    /** 요청 ID. */
    var id: String,
    var test: Int,
    var tmax: Int? = null,
    var app: OrtbApp,
    var device: OrtbDevice,
    var regs: OrtbRegs? = null,
    var user: OrtbUser? = null,
    var source: OrtbSource,
    var imp: List<OrtbImp>,
    var ext: OrtbRequestExt? = null,
) {
    fun toJson(): JsonValue = JsonValue.JsonObject(
        buildList {
            add("id" to JsonValue.JsonString(id))
            add("test" to JsonValue.JsonInt(test))
            tmax?.let { add("tmax" to JsonValue.JsonInt(it)) }
            add("app" to app.toJson())
            add("device" to device.toJson())
            regs?.let { add("regs" to it.toJson()) }
            user?.let { add("user" to it.toJson()) }
            add("source" to source.toJson())
            add("imp" to JsonValue.JsonArray(imp.map { it.toJson() }))
            // The ext key is left out when toJsonOrNull returns null, which happens when neither
            // prebid nor daro is set.
            ext?.toJsonOrNull()?.let { add("ext" to it) }
        },
    )
}
