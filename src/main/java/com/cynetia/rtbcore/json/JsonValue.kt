/*
 * Immutable tree of JSON values; objects hold an ordered list of key/value pairs rather than a
 * map, so both order and repeated keys are kept.
 */
package com.cynetia.rtbcore.json

sealed class JsonValue {
    data class JsonString(val value: String) : JsonValue()
    data class JsonInt(val value: Long) : JsonValue() {
        /**
         * Widens an Int so callers can pass either width.
         */
        constructor(value: Int) : this(value.toLong())
    }
    data class JsonDouble(val value: Double) : JsonValue()
    data class JsonBool(val value: Boolean) : JsonValue()
    object JsonNull : JsonValue()
    data class JsonArray(val items: List<JsonValue>) : JsonValue()
    data class JsonObject(val entries: List<Pair<String, JsonValue>>) : JsonValue()

    /**
     * Returns the first entry with the key, and null for any non-object value.
     */
    fun get(key: String): JsonValue? = when (this) {
        is JsonObject -> entries.firstOrNull { it.first == key }?.second
        else -> null
    }

    /**
     * An empty array gives false, as does any value that is not an object.
     */
    val isEmptyObject: Boolean
        get() = this is JsonObject && entries.isEmpty()
}
