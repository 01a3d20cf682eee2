/*
 * Device details: os, osv, make, model, deviceType and language are required, while hwv, deviceId
 * and idfv default to null.
 */
package com.cynetia.rtbcore.provider

data class DeviceInfoSnapshot(
    val os: String,
    val osv: String,
    val make: String,
    val model: String,
    val hwv: String? = null,
    val deviceType: DaroDeviceType,
    val language: String,
    val deviceId: String? = null,
    val idfv: String? = null
)
