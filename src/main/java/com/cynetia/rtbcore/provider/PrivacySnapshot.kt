/*
 * Groups the consent and privacy signals; only the two allow flags are required, and the rest
 * default to null, or false for doNotTrack.
 */
package com.cynetia.rtbcore.provider

data class PrivacySnapshot(

    val allowsAdvertisingId: Boolean,
    val allowsLocation: Boolean,

    val coppa: Boolean? = null,

    val gdprApplies: Boolean? = null,
    val usPrivacy: String? = null,

    val gpp: String? = null,
    val gppSid: List<Int>? = null,

    val tcfConsent: String? = null,

    val geo: GeoSnapshot? = null,

    val doNotTrack: Boolean = false
)
