/*
 * Serializes a JsonValue tree into compact JSON with no whitespace. encode owns one StringBuilder
 * that append fills by recursing through arrays and objects in list order. Strings and keys go
 * through appendString for escaping, and doubles go through JsonDouble.format, so numbers are
 * never written in exponent form.
 */
package com.cynetia.rtbcore.json

/** Compact JSON serializer preserving insertion order and number formatting. */
object JsonEncoder {

    fun encode(value: JsonValue): String {
        val out = StringBuilder(256)
        append(value, out)
        return out.toString()
    }

    private fun append(value: JsonValue, out: StringBuilder) {
        when (value) {
            is JsonValue.JsonString -> appendString(value.value, out)
            is JsonValue.JsonInt -> out.append(value.value.toString())
            is JsonValue.JsonDouble -> out.append(JsonDouble.format(value.value))
            is JsonValue.JsonBool -> out.append(if (value.value) "true" else "false")
            JsonValue.JsonNull -> out.append("null")
            is JsonValue.JsonArray -> {
                out.append("[")
                var first = true
                for (v in value.items) {
                    // A comma comes before every element except the first, so an empty array
                    // yields [].
                    if (!first) out.append(",")
                    append(v, out)
                    first = false
                }
                out.append("]")
            }
            is JsonValue.JsonObject -> {
                out.append("{")
                var first = true
                // Entries are written in stored order, and a repeated key is written each time
                // rather than merged.
                for ((k, v) in value.entries) {
                    if (!first) out.append(",")
                    appendString(k, out)
                    out.append(":")
                    append(v, out)
                    first = false
                }
                out.append("}")
            }
        }
    }

    private fun appendString(s: String, out: StringBuilder) {
        out.append("\"")
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> {
                    if (c.code < 0x20) {
                        out.append("\\u")
                        out.append(hex4(c.code))
                    } else {
                        out.append(c)
                    }
                }
            }
        }
        out.append("\"")
    }

    // Lowest four hex digits of v, lowercase, zero-padded.
    private fun hex4(v: Int): String {
        val chars = "0123456789abcdef"
        val r = CharArray(4) { '0' }
        var rem = v
        // Fills from the right, taking the low nibble at each step; 0x1F gives 001f.
        for (i in 3 downTo 0) {
            r[i] = chars[rem and 0xF]
            rem = rem ushr 4
        }
        return String(r)
    }
}
