package com.cynetia.rtbcore.view

/**
 * Maps a bid response envelope into a [DaroResponseAdaptResult].
 */
interface DaroResponseAdapter {
    /**
     * Every envelope maps to exactly one result; rejections are returned as Invalid, not thrown.
     */
    fun adapt(envelope: DaroBidResponseEnvelope): DaroResponseAdaptResult
}
