/*
 * Wraps an ordered list of key/value pairs and cleans each value once, at construction, so that no
 * stored value contains a NaN or infinite double. Lookups scan the list and return the first
 * match. toJsonObject wraps the cleaned list in a JsonValue.JsonObject, and equality depends on
 * both order and content.
 */
package com.cynetia.rtbcore.json

/** Insertion-ordered key/value list; entries whose value sanitizes to null (NaN/Inf doubles) are dropped. */
class OrderedJsonMap(pairs: List<Pair<String, JsonValue>> = emptyList()) {

    val pairs: List<Pair<String, JsonValue>> = buildList {
        for ((key, value) in pairs) {
            // A rejected value removes its key entirely.
            val sanitized = sanitize(value) ?: continue
            add(key to sanitized)
        }
    }

    operator fun get(key: String): JsonValue? = pairs.firstOrNull { it.first == key }?.second

    val count: Int get() = pairs.size

    val isEmpty: Boolean get() = pairs.isEmpty()

    val keys: List<String> get() = pairs.map { it.first }

    fun <T> map(transform: (Pair<String, JsonValue>) -> T): List<T> =
        pairs.map(transform)

    fun toJsonObject(): JsonValue = JsonValue.JsonObject(pairs)

    /**
     * Compares pairs position by position, so the same entries in a different order are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderedJsonMap) return false
        if (pairs.size != other.pairs.size) return false
        for (i in pairs.indices) {
            if (pairs[i].first != other.pairs[i].first) return false
            if (pairs[i].second != other.pairs[i].second) return false
        }
        return true
    }

    /**
     * Agrees with equals, since the list hash also depends on order and on each pair's key and
     * value.
     */
    override fun hashCode(): Int = pairs.hashCode()

    private companion object {
        // The recursion treats the two containers differently: one bad item rejects a whole array,
        // while a bad object entry drops only that entry, so an object itself is never rejected.
        // For a=[1.0, NaN] and b={x: Inf, y: 2}, a is dropped and b is kept as {y: 2}.
        fun sanitize(value: JsonValue): JsonValue? {
            return when (value) {
            is JsonValue.JsonDouble -> {
                if (value.value.isNaN() || value.value.isInfinite()) null else value
            }
            is JsonValue.JsonArray -> {
                val out = mutableListOf<JsonValue>()
                for (item in value.items) {
                    out.add(sanitize(item) ?: return null)
                }
                JsonValue.JsonArray(out)
            }
            is JsonValue.JsonObject -> {
                val out = mutableListOf<Pair<String, JsonValue>>()
                for ((k, v) in value.entries) {
                    val sv = sanitize(v) ?: continue
                    out.add(k to sv)
                }
                JsonValue.JsonObject(out)
            }
            else -> value
        }
        }
    }
}
