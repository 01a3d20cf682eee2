package com.cynetia.rtbcore.view

/**
 * 추적 URL이 속한 역할. [BILLING_BURL], [RESPONSE_IMPRESSION], [RESPONSE_CLICK]는 소유권이
 * 갈릴 수 있는 역할이고, 렌더러 자체 추적은 [RENDERER_NATIVE]로 항상 Prebid 소유이며 URL을 갖지 않는다.
 */
public enum class DaroTrackerRole {
    BILLING_BURL,
    RESPONSE_IMPRESSION,
    RESPONSE_CLICK,
    /**
     * Always owned by Prebid and carries no URL, so it never appears in either tracker URL list.
     */
    RENDERER_NATIVE,
}
