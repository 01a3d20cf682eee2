/*
 * Holds a device's hardware, screen, OS, network and optional location data, and serializes it to
 * a JsonValue object. toJson appends key/value pairs in a fixed order. Nullable fields appear only
 * when set, and geo and ext use their own serializers.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * Device hardware and network information.
 * - geo: device location (may be null).
 */
data class OrtbDevice(
    var ua: String,
    var ifa: String? = null,
    var dnt: Int = 0,
    var lmt: Int,
    var devicetype: Int,
    var make: String,
    var model: String,
    var os: String,
    var osv: String,
    var hwv: String? = null,
    var language: String,
    var w: Int,
    var h: Int,
    var pxratio: Double,
    var ppi: Int? = null,
    var connectiontype: Int,
    var carrier: String? = null,
    var geo: OrtbGeo? = null,
    var ext: OrtbDeviceExt? = null
) {
    /**
     * Builds the JSON, skipping null fields rather than writing "key": null.
     */
    fun toJson(): JsonValue {
        // The list keeps insertion order, so JSON key order follows these add calls rather than
        // the constructor order.
        val fields = mutableListOf<Pair<String, JsonValue>>()
        fields.add("ua" to JsonValue.JsonString(ua))
        ifa?.let { fields.add("ifa" to JsonValue.JsonString(it)) }
        // dnt defaults to 0 but is still always written.
        fields.add("dnt" to JsonValue.JsonInt(dnt))
        fields.add("lmt" to JsonValue.JsonInt(lmt))
        fields.add("w" to JsonValue.JsonInt(w))
        fields.add("h" to JsonValue.JsonInt(h))
        fields.add("pxratio" to JsonValue.JsonDouble(pxratio))
        ppi?.let { fields.add("ppi" to JsonValue.JsonInt(it)) }
        fields.add("make" to JsonValue.JsonString(make))
        fields.add("model" to JsonValue.JsonString(model))
        fields.add("os" to JsonValue.JsonString(os))
        fields.add("osv" to JsonValue.JsonString(osv))
        hwv?.let { fields.add("hwv" to JsonValue.JsonString(it)) }
        fields.add("language" to JsonValue.JsonString(language))
        fields.add("devicetype" to JsonValue.JsonInt(devicetype))
        fields.add("connectiontype" to JsonValue.JsonInt(connectiontype))
        carrier?.let { fields.add("carrier" to JsonValue.JsonString(it)) }
        geo?.let { fields.add("geo" to it.toJson()) }
        // ext is also left out when toJsonOrNull returns null, which happens when its daro is
        // unset, so an empty "ext" object is never written.
        ext?.toJsonOrNull()?.let { fields.add("ext" to it) }
        return JsonValue.JsonObject(fields)
    }
}
