package com.cynetia.rtbcore.view

/**
 * tracker 중복이 전송 시점에 억제되는 사유.
 */
public enum class DaroTrackerSuppressionReason {
    /** 렌더러 자체 추적이 비-과금 변환을 만족시켰다. */
    SATISFIED_BY_RENDERER_NATIVE,
    /**
     * 과금이 Prebid 측으로 위임되었다 — [DaroTrackerRole.BILLING_BURL]만 억제.
     */
    BILLING_DELEGATED,
    /**
     * 서버가 변환 추적을 이미 소모했다 — [DaroTrackerRole.BILLING_BURL]만 억제.
     */
    SERVER_CONSUMED,
}
