package com.cynetia.rtbcore.view

/** 출처 역할이 붙은 tracker URL. */
public data class DaroTrackerUrl(val url: String, val role: DaroTrackerRole)
