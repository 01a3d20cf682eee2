/*
 * Copies the bid fields of a selected candidate into a DaroAdInfo, one field at a time, with no
 * filtering or conversion.
 */
package com.cynetia.rtbcore.view

object DaroAdInfoMapper {

    fun make(
        selected: DaroSelectedCandidate
    ): DaroAdInfo {
        val candidate = selected.candidate

        return DaroAdInfo(
            impressionId = candidate.impressionId,
            rank = candidate.rank,
            format = candidate.format,
            size = candidate.size,
            price = candidate.price,
            currency = candidate.currency,
            bidId = candidate.bidId,
            creativeId = candidate.creativeId,
            lineItemId = candidate.lineItemId,
            networkName = candidate.bidderName
        )
    }
}
