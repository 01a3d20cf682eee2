package com.cynetia.rtbcore.view

/**
 * 이벤트(역할)의 소유 클라이언트. 한 역할당 소유 클라이언트는 정확히 하나다.
 *
 * - [DARO] — DARO tracker가 전송한다.
 * - [PREBID] — Prebid Core 렌더러로 유입되어 Prebid가 전송한다.
 */
public enum class DaroTrackingOwner {
    /**
     * Default owner when no delegation signal covers the role.
     */
    DARO,
    PREBID,
}
