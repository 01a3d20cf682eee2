package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * OpenRTB Impression Object - An impression being offered for sale.
 *
 * @property id Identifier for this impression
 * @property secure Flag indicating if the impression requires secure creatives
 * @property displaymanager Name of the ad mediation partner or SDK
 * @property displaymanagerver Version of the ad mediation partner or SDK
 * @property instl Interstitial flag
 * @property tagid Identifier for specific ad placement
 * @property rwdd Rewarded flag
 * @property banner Banner ad object
 * @property video Video ad object
 * @property native Native ad object
 * @property ext Extension object
 */
data class OrtbImp(
    var id: String,
    var secure: Int,
    var displaymanager: String,
    var displaymanagerver: String,
    var instl: Int,
    var tagid: String? = null,
    var rwdd: Int? = null,
    var banner: OrtbBanner? = null,
    var video: OrtbVideo? = null,
    var native: OrtbNative? = null,
    var ext: OrtbImpExt? = null
) {
    /**
     * The five constructor-required fields are always written, even when a string is empty or a
     * flag is zero. The optional fields added below appear only when non-null.
     */
    fun toJson(): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        fields.add("id" to JsonValue.JsonString(id))
        fields.add("secure" to JsonValue.JsonInt(secure))
        fields.add("displaymanager" to JsonValue.JsonString(displaymanager))
        fields.add("displaymanagerver" to JsonValue.JsonString(displaymanagerver))
        fields.add("instl" to JsonValue.JsonInt(instl))
        tagid?.let { fields.add("tagid" to JsonValue.JsonString(it)) }
        rwdd?.let { fields.add("rwdd" to JsonValue.JsonInt(it)) }
        banner?.let { fields.add("banner" to it.toJson()) }
        video?.let { fields.add("video" to it.toJson()) }
        native?.let { fields.add("native" to it.toJson()) }
        // The ext key is added only when toJsonOrNull returns a value, so an extension that yields
        // null leaves the key out entirely.
        ext?.toJsonOrNull()?.let { fields.add("ext" to it) }
        return JsonValue.JsonObject(fields)
    }
}
