/*
 * Network details: connectionType is required, while carrier and mccmnc default to null.
 */
package com.cynetia.rtbcore.provider

data class ConnectionInfoSnapshot(
    val connectionType: Int,
    val carrier: String? = null,
    val mccmnc: String? = null
)
