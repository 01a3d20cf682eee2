/*
 * Contract for choosing a candidate from an adapted response; the result may be null.
 */
package com.cynetia.rtbcore.view

interface DaroBidCandidateSelector {
    fun select(adapted: DaroAdaptedAdResponse): DaroSelectedCandidate?
}
