/*
 * Holds a screen's pixel size, density, point scale and an optional ppi.
 */
package com.cynetia.rtbcore.provider

data class ScreenInfoSnapshot(
    val widthPx: Int,
    val heightPx: Int,
    val density: Double,
    val pointScale: Double,
    val ppi: Int? = null
)
