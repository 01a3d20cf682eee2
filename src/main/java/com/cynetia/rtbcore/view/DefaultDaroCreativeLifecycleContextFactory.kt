/*
 * Builds a creative lifecycle context from the request input and the selected candidate; the
 * caller supplies contextId and createdAt.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdRequestInput

/** 기본 컨텍스트 팩토리: 후보·요청 입력을 단일 [DaroCreativeLifecycleContext]로 묶는다. */
public class DefaultDaroCreativeLifecycleContextFactory : DaroCreativeLifecycleContextFactory {
    override fun create(
        input: DaroAdRequestInput,
        selected: DaroSelectedCandidate,
        contextId: String,
        createdAt: Long,
    ): DaroCreativeLifecycleContext {
        val candidate = selected.candidate
        // Request and auction ids come from the candidate, while ad unit, format, placement,
        // mediation and the extras values come from the input.
        return DaroCreativeLifecycleContext(
            contextId = contextId,
            requestId = candidate.requestId,
            auctionId = candidate.auctionId,
            adUnitId = input.adUnitId,
            format = input.format,
            placement = input.placement,
            candidate = candidate,
            createdAt = createdAt,
            mediation = input.mediation,
            extrasSnapshot = input.extras.values,
        )
    }
}
