/*
 * Wraps an OrderedJsonMap of extra request values as a single snapshot type.
 */
package com.cynetia.rtbcore.provider

import com.cynetia.rtbcore.json.OrderedJsonMap

data class RequestExtrasSnapshot(
    val values: OrderedJsonMap
)
