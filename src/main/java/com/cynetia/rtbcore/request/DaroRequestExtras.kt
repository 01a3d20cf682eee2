package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.json.OrderedJsonMap

/**
 * Publisher-attached key/value pairs.
 *
 * Supported values are stored as sent, with no client-side allowlist, size cap, or validation.
 *
 * The constructor is `private`: a [DaroRequestExtras] can only be obtained through [from] or [fromOrdered]
 * (which both enforce the scalar-or-flat-list shape). [empty] singleton covers the common "no extras" case.
 *
 * @property values Publisher key/value pairs as wire-ready scalars.
 */
class DaroRequestExtras private constructor(
    val values: OrderedJsonMap,
) {
    /**
     * Structural equality: two [DaroRequestExtras] with the same key/value map are equal.
     *
     * @param other Objects compared with this for equality.
     * @return True if [other] is a [DaroRequestExtras] holding the same values map.
     */
    override fun equals(other: Any?): Boolean {
        // Identity shortcut before comparing maps; equality ignores how the instance was built.
        if (this === other) return true
        if (other !is DaroRequestExtras) return false
        // Equality depends on OrderedJsonMap equality, so whether key order counts is decided
        // there.
        return values == other.values
    }

    /**
     * Hash code consistent with [equals].
     *
     * @return Hash code of the underlying values map.
     */
    override fun hashCode(): Int = values.hashCode()

    /**
     * Every instance is built through these factories, so each stored value is a finite scalar or
     * a flat list of them.
     */
    companion object {
        /** Singleton for "no extras". */
        val empty: DaroRequestExtras = DaroRequestExtras(OrderedJsonMap())

        /**
         * Builds publisher extras, dropping values that are not serializable (Map, Set, null, nested
         * objects). Unsupported entries are filtered out rather than thrown.
         *
         * Scalar values (String, Boolean, Byte, Short, Int, Long, Float, Double) are sent as themselves.
         * A List is sent as a JSON array of those same scalars. Nested Map/Set/null values are skipped.
         *
         * Integer types are kept as `Long`; `Float`/`Double` are kept as `Double`, and non-finite values
         * are dropped.
         */
        fun from(source: Map<String, Any?>): DaroRequestExtras =
            fromOrderedPairs(source.entries.map { it.key to it.value })

        /**
         * Order-preserving variant of [from] for callers that hold a pre-ordered list of entries rather
         * than a [Map]. Same coercion rules.
         *
         * @param pairs Ordered key/value entries.
         * @return A [DaroRequestExtras] holding the coerced publisher values.
         */
        fun fromOrdered(pairs: List<Pair<String, Any?>>): DaroRequestExtras = fromOrderedPairs(pairs)

        // Keys keep their input order and a key whose value fails coercion is dropped, not sent as
        // null. For example, [("a", 1), ("b", null), ("c", 2.5f)] yields {a: 1, c: 2.5}.
        private fun fromOrderedPairs(pairs: List<Pair<String, Any?>>): DaroRequestExtras =
            DaroRequestExtras(OrderedJsonMap(pairs.mapNotNull { (k, v) -> coerceScalarOrList(v)?.let { k to it } }))

        // A List is kept only if every element is a supported scalar; a nested array (List of List)
        // drops the whole value.
        private fun coerceScalarOrList(raw: Any?): JsonValue? =
            coerceScalar(raw)
                ?: run {
                    // Only List is accepted as an array; Set and arrays fall through here and are
                    // dropped.
                    if (raw !is List<*>) return null
                    // The `return null` exits coerceScalarOrList, not only the lambda, so one
                    // unsupported element drops the whole list. For example, [1, "x", null] is
                    // skipped entirely.
                    val items = raw.map { coerceScalar(it) ?: return null }
                    JsonValue.JsonArray(items)
                }

        // Scalar-only (`null` = unsupported, drop). Integer types widen to Long; Float/Double widen to Double.
        private fun coerceScalar(raw: Any?): JsonValue? =
            when (raw) {
                is String -> JsonValue.JsonString(raw)
                is Boolean -> JsonValue.JsonBool(raw)
                is Byte -> JsonValue.JsonInt(raw.toLong())
                is Short -> JsonValue.JsonInt(raw.toLong())
                is Int -> JsonValue.JsonInt(raw.toLong())
                is Long -> JsonValue.JsonInt(raw)
                is Float -> raw.takeIf { it.isFinite() }?.let { JsonValue.JsonDouble(it.toDouble()) }
                is Double -> raw.takeIf { it.isFinite() }?.let { JsonValue.JsonDouble(it) }
                else -> null
            }
    }
}
