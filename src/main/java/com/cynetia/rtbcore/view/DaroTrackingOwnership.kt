package com.cynetia.rtbcore.view

/**
 * 단일 입찰 건(candidate)의 이벤트 소유권 매트릭스.
 *
 * 한 역할의 tracker URL은 정확히 하나의 클라이언트가 소유한다. 소유권은 [delegation] 신호에서
 * 파생된다([daroOwnedTrackerUrls] / [prebidInjectedTrackerUrls]).
 *
 * @param candidate 이 건의 후보(라우팅에서 참조).
 * @param delegation 채널 위임 신호(소유/억제 파생 입력).
 */
public class DaroTrackingOwnership(
    public val candidate: DaroBidCandidate,
    public val delegation: DaroTrackingDelegation = DaroTrackingDelegation(),
) {
    /** DARO가 소유하는 추적 URL. */
    public fun daroOwnedTrackerUrls(): List<DaroTrackerUrl> =
        DARO_OWNABLE_ROLES
            .filter { ownerOf(it) == DaroTrackingOwner.DARO }
            .flatMap { role -> urlsForRole(role).map { DaroTrackerUrl(it, role) } }

    /**
     * Prebid Core 렌더러로 유입되는(Prebid 소유) 추적 URL. Prebid가 전송하므로 DARO 원장에서
     * 제외한다.
     */
    public fun prebidInjectedTrackerUrls(): List<DaroTrackerUrl> =
        DARO_OWNABLE_ROLES
            .filter { ownerOf(it) == DaroTrackingOwner.PREBID }
            .flatMap { role -> urlsForRole(role).map { DaroTrackerUrl(it, role) } }

    /**
     * 역할의 tracker URL 목록.
     *
     * [DaroTrackerRole.RENDERER_NATIVE]는 URL을 갖지 않으므로 빈 목록이다.
     */
    public fun urlsForRole(role: DaroTrackerRole): List<String> =
        when (role) {
            // A null billing notice URL yields an empty list, so no BILLING_BURL entry is produced
            // for either owner.
            DaroTrackerRole.BILLING_BURL -> listOfNotNull(candidate.billingNoticeUrl)
            DaroTrackerRole.RESPONSE_IMPRESSION -> candidate.impressionTrackingUrls
            DaroTrackerRole.RESPONSE_CLICK -> candidate.clickTrackingUrls
            DaroTrackerRole.RENDERER_NATIVE -> emptyList()
        }

    /** 역할의 소유 클라이언트. 한 역할당 정확히 하나. */
    public fun ownerOf(role: DaroTrackerRole): DaroTrackingOwner =
        when (role) {
            // BURL 억제 사유가 있으면 Prebid가, 없으면 DARO가 송신한다.
            DaroTrackerRole.BILLING_BURL ->
                if (delegation.burlSuppression != null) {
                    // Any suppression reason, whether BILLING_DELEGATED or SERVER_CONSUMED, moves
                    // BURL to Prebid, so it drops out of the DARO-owned list.
                    DaroTrackingOwner.PREBID
                } else {
                    DaroTrackingOwner.DARO
                }
            DaroTrackerRole.RESPONSE_IMPRESSION,
            DaroTrackerRole.RESPONSE_CLICK,
            ->
                if (role in delegation.delegatedNonBillingRoles) {
                    // Membership in delegatedNonBillingRoles is checked only for impression and
                    // click; listing BILLING_BURL or RENDERER_NATIVE there changes nothing.
                    DaroTrackingOwner.PREBID
                } else {
                    DaroTrackingOwner.DARO
                }
            // 렌더러 자체 추적은 항상 Prebid 쪽이다.
            DaroTrackerRole.RENDERER_NATIVE -> DaroTrackingOwner.PREBID
        }

    /**
     * 비-과금 역할의 중복 전송을 억제할지 판정한다.
     *
     * @param satisfiedByRendererNative 렌더러 자체 추적이 이 이벤트를 만족시켰는가
     * @return 노출/클릭 역할이고 [satisfiedByRendererNative]가 참일 때만 억제 record, 그 외에는 null.
     */
    public fun arbitrateNonBillingDuplicate(
        role: DaroTrackerRole,
        satisfiedByRendererNative: Boolean,
    ): DaroTrackerSuppression? {
        // Billing is never arbitrated here; BURL suppression comes only from burlSuppression().
        if (role == DaroTrackerRole.BILLING_BURL || role == DaroTrackerRole.RENDERER_NATIVE) return null
        if (!satisfiedByRendererNative) return null
        return DaroTrackerSuppression(role, DaroTrackerSuppressionReason.SATISFIED_BY_RENDERER_NATIVE)
    }

    /** BURL이 중복과금 회피를 위해 억제됐으면 그 record, 아니면 null. */
    public fun burlSuppression(): DaroTrackerSuppression? =
        when (delegation.burlSuppression) {
            // No suppression reason means BURL stays DARO-owned and no suppression record is
            // produced.
            null -> null
            DaroBurlSuppressionReason.BILLING_DELEGATED ->
                DaroTrackerSuppression(DaroTrackerRole.BILLING_BURL, DaroTrackerSuppressionReason.BILLING_DELEGATED)
            DaroBurlSuppressionReason.SERVER_CONSUMED ->
                DaroTrackerSuppression(DaroTrackerRole.BILLING_BURL, DaroTrackerSuppressionReason.SERVER_CONSUMED)
        }

    /**
     * RENDERER_NATIVE is left out because it is always Prebid-owned and has no URLs, so the two
     * URL lists together cover every URL exactly once.
     */
    private companion object {
        /** 소유권이 DARO/Prebid 사이에서 갈릴 수 있는 역할. */
        val DARO_OWNABLE_ROLES: List<DaroTrackerRole> =
            listOf(
                DaroTrackerRole.BILLING_BURL,
                DaroTrackerRole.RESPONSE_IMPRESSION,
                DaroTrackerRole.RESPONSE_CLICK,
            )
    }
}
