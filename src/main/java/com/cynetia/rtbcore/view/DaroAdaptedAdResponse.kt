/*
 * Carries one response's request ID, optional auction ID, raw body and bid candidates.
 */
package com.cynetia.rtbcore.view

data class DaroAdaptedAdResponse(
    val requestId: String,
    val auctionId: String? = null,
    val rawBody: String,
    val candidates: List<DaroBidCandidate>
)
