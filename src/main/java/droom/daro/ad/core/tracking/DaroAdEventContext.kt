/*
 * Identifies the ad that a tracking event belongs to.
 */
package droom.daro.ad.core.tracking

data class DaroAdEventContext(
    val adUnitId: String,
    val impId: String,
    val adFormat: String,
)
