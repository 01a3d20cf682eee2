/*
 * Holds an ad's width and height, measured in the given unit.
 */
package com.cynetia.rtbcore.request

data class DaroAdSize(
    val width: Int,
    val height: Int,
    val unit: DaroSizeUnit
)
