package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.request.DaroAdSize

/**
 * The fields of a single bid as read from a bid response, before it is adapted into a candidate.
 * [ext] holds the bid's extension object as an opaque [OrderedJsonMap].
 */
data class DaroRawBid(
    val impressionId: String,
    val bidId: String? = null,
    val creativeId: String? = null,
    val lineItemId: String? = null,
    val price: Double? = null,
    val currency: String? = null,
    val bidderName: String? = null,
    val placement: String = "",
    val size: DaroAdSize? = null,
    val markup: String? = null,
    val vastMarkup: String? = null,
    val nativeAssets: String? = null,
    val impressionTrackingUrls: List<String> = emptyList(),
    val clickTrackingUrls: List<String> = emptyList(),
    val billingNoticeUrl: String? = null,
    val clickThroughUrl: String? = null,
    val expiresAt: Long? = null,
    val ext: OrderedJsonMap = OrderedJsonMap()
)
