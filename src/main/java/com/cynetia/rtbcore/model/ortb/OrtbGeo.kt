package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue
import droom.daro.sdk.bid.json.StringFieldAppender

/**
 * OpenRTB Geo Object - Location data related to the device or user.
 *
 * @property lat Latitude
 * @property lon Longitude
 * @property accuracy Estimated location accuracy
 * @property type How the geo data was acquired
 * @property country Country code
 * @property region Region code
 * @property city City name
 * @property zip Zip/postal code
 * @property utcoffset UTC local time offset
 */
data class OrtbGeo(
    var lat: Double? = null,
    var lon: Double? = null,
    var accuracy: Int? = null,
    var type: Int? = null,
    var country: String? = null,
    var region: String? = null,
    var city: String? = null,
    var zip: String? = null,
    var utcoffset: Int? = null
) {
    /**
     * Null properties are skipped rather than written as JSON null, so an OrtbGeo with every
     * property null serializes to an empty object.
     */
    fun toJson(): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        lat?.let { fields.add("lat" to JsonValue.JsonDouble(it)) }
        lon?.let { fields.add("lon" to JsonValue.JsonDouble(it)) }
        accuracy?.let { fields.add("accuracy" to JsonValue.JsonInt(it)) }
        type?.let { fields.add("type" to JsonValue.JsonInt(it)) }
        // String fields go through StringFieldAppender.addStringField instead of being added
        // directly, so that helper decides whether and how each one appears in the output.
        country?.let { StringFieldAppender.addStringField(it, "country", fields) }
        region?.let { StringFieldAppender.addStringField(it, "region", fields) }
        city?.let { StringFieldAppender.addStringField(it, "city", fields) }
        zip?.let { StringFieldAppender.addStringField(it, "zip", fields) }
        utcoffset?.let { fields.add("utcoffset" to JsonValue.JsonInt(it)) }
        return JsonValue.JsonObject(fields)
    }
}
