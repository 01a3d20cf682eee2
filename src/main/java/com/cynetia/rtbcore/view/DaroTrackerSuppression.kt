package com.cynetia.rtbcore.view

/** 중복 전송을 억제한 tracker 레코드. */
public data class DaroTrackerSuppression(
    val role: DaroTrackerRole,
    val reason: DaroTrackerSuppressionReason,
)
