package com.cynetia.rtbcore.view

/**
 * 기본 선택기: [DaroBidCandidate.rank] == 1 단일. 해당 후보가 없으면 null.
 */
public class DefaultDaroBidCandidateSelector : DaroBidCandidateSelector {
    override fun select(adapted: DaroAdaptedAdResponse): DaroSelectedCandidate? {
        // Only rank 1 counts; if several candidates share rank 1, the first in list order wins,
        // and with no rank 1 there is no fallback to a lower rank.
        val top = adapted.candidates.firstOrNull { it.rank == 1 } ?: return null
        return DaroSelectedCandidate.of(top)
    }
}
