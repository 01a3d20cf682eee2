/*
 * PrivacyGate sends ifa only when available is true and ifa is non-empty; limitedAdTracking forces
 * lmt to 1.
 */
package com.cynetia.rtbcore.provider

data class AdvertisingIdentitySnapshot(
    val ifa: String? = null,
    val limitedAdTracking: Boolean,
    val available: Boolean
)
