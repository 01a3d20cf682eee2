/*
 * Holds privacy signals in which each field may be null, meaning absent.
 */
package droom.daro.internal.bid.privacy

data class DaroPrivacyState(
    val gdprApplies: Boolean?,
    val tcfConsent: String?,
    val usPrivacy: String?,
    val coppa: Boolean?
)
