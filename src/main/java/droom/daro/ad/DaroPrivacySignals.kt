/*
 * Holds optional privacy signals, where null leaves a signal unset.
 */
package droom.daro.ad

data class DaroPrivacySignals(
    val gdprApplies: Boolean? = null,
    val tcfConsent: String? = null,
    val usPrivacy: String? = null,
    val coppa: Boolean? = null
)
