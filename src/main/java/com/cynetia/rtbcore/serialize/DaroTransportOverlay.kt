/*
 * Holds app, SDK and device values plus per-impression overlays that are merged into serialized
 * request JSON.
 */
package com.cynetia.rtbcore.serialize

data class DaroTransportOverlay(
    val appKey: String,
    val appBuildNumber: String? = null,
    val sdkName: String,
    val sdkVersion: String,
    val deviceId: String? = null,
    val idfv: String? = null,
    val impressions: List<DaroTransportImpOverlay>,
)
