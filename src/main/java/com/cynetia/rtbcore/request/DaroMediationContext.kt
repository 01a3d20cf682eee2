/*
 * Describes the mediation layer behind a request; every field is optional and defaults to null.
 */
package com.cynetia.rtbcore.request

data class DaroMediationContext(
    val platform: String? = null,
    val adapterVersion: String? = null,
    val networkName: String? = null
)
