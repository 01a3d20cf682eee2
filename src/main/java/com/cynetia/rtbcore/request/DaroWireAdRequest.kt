/*
 * Holds a JSON body with its wire encoding and content type, and renders that body as text.
 */
package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.json.JsonEncoder
import com.cynetia.rtbcore.json.JsonValue

data class DaroWireAdRequest(
    val bodyEncoding: DaroWireBodyEncoding,
    val body: JsonValue,
    val contentType: String = "application/json",
) {
    internal fun encodedBody(): String = JsonEncoder.encode(body)
}
