package com.cynetia.rtbcore.request

/**
 * Distinguishing attributes the core needs for a video imp beyond a size.
 */
data class DaroVideoRequestSpec(
    val width: Int,
    val height: Int,
    val placement: DaroVideoPlacement,
    val rewarded: Boolean,
    val mimes: List<String> = listOf("video/mp4"),
    val protocols: List<Int> = listOf(2, 3, 4, 5, 6, 7),
)
