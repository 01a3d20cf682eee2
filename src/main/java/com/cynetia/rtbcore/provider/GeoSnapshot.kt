/*
 * Immutable bundle of optional location fields, each defaulting to null so callers fill only what
 * they know.
 */
package com.cynetia.rtbcore.provider

data class GeoSnapshot(
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracy: Int? = null,
    val type: Int? = null,
    val country: String? = null,
    val region: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val utcoffset: Int? = null
)
