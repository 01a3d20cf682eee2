package com.cynetia.rtbcore.view

/**
 * The selected winner, wrapping the chosen [DaroBidCandidate]. The constructor is private; instances
 * are created only through [of]. Two selections are equal when their candidates are equal.
 */
class DaroSelectedCandidate private constructor(val candidate: DaroBidCandidate) {
    /**
     * Equality delegates to the wrapped candidate, so two selections of equal candidates compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DaroSelectedCandidate) return false
        return candidate == other.candidate
    }

    /**
     * Kept consistent with equals so selections behave correctly as set members or map keys.
     */
    override fun hashCode(): Int = candidate.hashCode()

    companion object {
        // Internal, so only this module can create a selection.
        internal fun of(candidate: DaroBidCandidate): DaroSelectedCandidate =
            DaroSelectedCandidate(candidate)
    }
}
