/*
 * Normalizes privacy inputs: blank strings become null, and IAB 0/1 flags become Booleans.
 */
package droom.daro.ad

internal fun String?.normalizedPrivacyValue(): String? {
    return this?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun Any?.asIabBoolean(): Boolean? {
    return when (this) {
        is Boolean -> this
        is Number -> when {
            // Only exact 0 or 1 map to a flag, so 1.0 gives true while 2 or "yes" give null.
            toDouble() == 0.0 -> false
            toDouble() == 1.0 -> true
            else -> null
        }

        is String -> when (trim()) {
            "0" -> false
            "1" -> true
            else -> null
        }

        else -> null
    }
}
