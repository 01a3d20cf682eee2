/*
 * Replaces VAST wrapper macros with URL-encoded values from DaroVastWrapperMacroValues. Each macro
 * can appear in plain square brackets or in percent-encoded brackets. resolve first asks
 * containsKnownMacro whether any macro is present. It then replaces every form of each known name.
 * Both methods use knownMacros and macroVariants, so detection and replacement look for the same
 * tokens.
 */
package droom.daro.ad.interstitial

import java.net.URLEncoder

internal object DaroVastWrapperMacroResolver {
    private val knownMacros: List<String> = listOf(
        "DEVICE_ADVERTISING_ID",
        "IFA",
        "IDFA",
        "ADVERTISING_ID",
        "ID_TYPE",
        "LIMIT_AD_TRACKING",
        "GDPR",
        "GDPR_CONSENT",
        "US_PRIVACY",
        "COPPA",
        "DESCRIPTION_URL"
    )

    fun resolve(markup: String, values: DaroVastWrapperMacroValues): String {
        // Markup with no macro comes back unchanged, and the replacement map is never built.
        if (!containsKnownMacro(markup)) {
            return markup
        }
        // All four ID macros take the same advertising ID, and a null value becomes empty text.
        val replacements = mapOf(
            "DEVICE_ADVERTISING_ID" to values.advertisingId.orEmpty(),
            "IFA" to values.advertisingId.orEmpty(),
            "IDFA" to values.advertisingId.orEmpty(),
            "ADVERTISING_ID" to values.advertisingId.orEmpty(),
            "ID_TYPE" to values.idType,
            "LIMIT_AD_TRACKING" to if (values.limitAdTracking) "1" else "0",
            "GDPR" to values.gdpr.orEmpty(),
            "GDPR_CONSENT" to values.gdprConsent.orEmpty(),
            "US_PRIVACY" to values.usPrivacy.orEmpty(),
            "COPPA" to values.coppa.orEmpty(),
            "DESCRIPTION_URL" to values.descriptionUrl.orEmpty()
        )
        var resolved = markup
        // Order does not matter here because the brackets delimit each name. For example, "[GDPR]"
        // never matches inside "[GDPR_CONSENT]".
        knownMacros.forEach { name ->
            val value = replacements[name].orEmpty()
            // Empty values replace the macro with nothing, so macros for absent signals are
            // removed. Non-empty values are form-encoded, so "a b" becomes "a+b".
            val encoded = if (value.isEmpty()) "" else URLEncoder.encode(value, Charsets.UTF_8.name())
            macroVariants(name).forEach { macro ->
                resolved = resolved.replace(macro, encoded)
            }
        }
        return resolved
    }

    fun containsKnownMacro(markup: String): Boolean {
        return knownMacros.any { name ->
            macroVariants(name).any { markup.contains(it) }
        }
    }

    // Plain bracketed form plus every casing of the URL-encoded brackets.
    private fun macroVariants(name: String): List<String> {
        return listOf(
            "[$name]",
            "%5B$name%5D",
            "%5B$name%5d",
            "%5b$name%5D",
            "%5b$name%5d"
        )
    }
}
