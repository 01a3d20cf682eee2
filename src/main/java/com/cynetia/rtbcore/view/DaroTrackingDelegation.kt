package com.cynetia.rtbcore.view

/**
 * 채널 위임에서 유래한 delegation 신호. 소유권(owner)과 중복 억제(dedup) 사유는 이 신호에서 파생한다.
 *
 * @param delegatedNonBillingRoles Prebid Core 렌더러로 대리 추적할 비-과금 역할 집합.
 *  비면 비-과금 역할은 전부 DARO 소유. [DaroTrackerRole.BILLING_BURL]의 소유권은 이 집합이 아니라
 *  [burlSuppression]으로 정해진다([DaroTrackingOwnership.ownerOf]).
 * @param burlSuppression BURL을 억제할 사유, 없으면 null.
 */
public data class DaroTrackingDelegation(
    val delegatedNonBillingRoles: Set<DaroTrackerRole> = emptySet(),
    val burlSuppression: DaroBurlSuppressionReason? = null,
)
