package com.cynetia.rtbcore.builder

/** OpenRTB API framework codes advertised for full-screen creatives. */
private val FULLSCREEN_API_FRAMEWORKS: List<Int> = listOf(3, 5, 6, 7)

/** OpenRTB companion type codes accepted for full-screen creatives. */
private val FULLSCREEN_COMPANION_TYPES: List<Int> = listOf(1, 2)

/** Default video MIME types for full-screen video. */
private val DEFAULT_FULLSCREEN_VIDEO_MIMES: List<String> = listOf("video/mp4")

/** Default OpenRTB video protocol codes for full-screen video. */
private val DEFAULT_FULLSCREEN_VIDEO_PROTOCOLS: List<Int> = listOf(2, 3, 4, 5, 6, 7)
