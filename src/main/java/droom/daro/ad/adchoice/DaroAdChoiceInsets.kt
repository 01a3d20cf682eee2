/*
 * Top and right pixel insets, both zero by default, passed into the container-corner placement.
 */
package droom.daro.ad.adchoice

internal data class DaroAdChoiceInsets(
    val top: Int = 0,
    val right: Int = 0,
)
