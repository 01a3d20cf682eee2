/*
 * Turns a bid response envelope into ranked bid candidates, or into a no-fill or invalid result.
 * Bid order is kept, and each candidate gets its rank and id from its position.
 */
package com.cynetia.rtbcore.view

class DefaultDaroResponseAdapter : DaroResponseAdapter {
    override fun adapt(envelope: DaroBidResponseEnvelope): DaroResponseAdaptResult {
        // This check runs before the request id check, so an envelope with no bids and a blank id
        // gives NoFill, not Invalid.
        if (envelope.bids.isEmpty()) return DaroResponseAdaptResult.NoFill
        // Only space, tab, newline, carriage return, vertical tab and form feed are trimmed, so an
        // id of "  \t" is rejected while other Unicode whitespace is left in place.
        if (envelope.requestId.trim(' ', '\t', '\n', '\r', '\u000B', '\u000C').isEmpty()) {
            return DaroResponseAdaptResult.Invalid(DaroResponseAdaptError.MISSING_REQUEST_ID)
        }

        // With request id "r1" and three bids, the candidate ids are "r1#1", "r1#2" and "r1#3"
        // with ranks 1 to 3. A bid without its own currency takes the envelope's, and the tracking
        // URL lists are copied into new lists.
        val candidates = envelope.bids.mapIndexed { index, bid ->
            DaroBidCandidate(
                candidateId = "${envelope.requestId}#${index + 1}",
                requestId = envelope.requestId,
                impressionId = bid.impressionId,
                bidId = bid.bidId,
                creativeId = bid.creativeId,
                lineItemId = bid.lineItemId,
                auctionId = envelope.auctionId,
                rank = index + 1,
                format = envelope.format,
                placement = bid.placement,
                size = bid.size,
                price = bid.price,
                currency = bid.currency ?: envelope.currency,
                bidderName = bid.bidderName,
                markup = bid.markup,
                vastMarkup = bid.vastMarkup,
                nativeAssets = bid.nativeAssets,
                impressionTrackingUrls = bid.impressionTrackingUrls.toList(),
                clickTrackingUrls = bid.clickTrackingUrls.toList(),
                billingNoticeUrl = bid.billingNoticeUrl,
                clickThroughUrl = bid.clickThroughUrl,
                expiresAt = bid.expiresAt,
                rawDaroBidMetadata = bid.ext,
            )
        }

        // The raw body and ids come from the envelope, so the candidates stay tied to the response
        // they came from.
        return DaroResponseAdaptResult.Adapted(
            DaroAdaptedAdResponse(
                requestId = envelope.requestId,
                auctionId = envelope.auctionId,
                rawBody = envelope.rawBody,
                candidates = candidates,
            ),
        )
    }
}
