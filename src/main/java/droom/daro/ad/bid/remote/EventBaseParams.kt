/*
 * Holds the fields for an event; only sdkVersion and osVersion may be null, and every other field
 * is a required string.
 */
package droom.daro.ad.bid.remote

data class EventBaseParams(
    val source: String,
    val impId: String,
    val adUnitId: String,
    val adFormat: String,
    val appKey: String,
    val appVersion: String,
    val sdkVersion: String?,
    val os: String,
    val osVersion: String?,
    val deviceId: String,
    val deviceType: String,
    val deviceModel: String,
    val language: String,
    val adId: String,
)
