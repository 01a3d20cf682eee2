/*
 * Wraps an ad response body as an unparsed string.
 */
package com.cynetia.rtbcore.request

data class DaroAdResponse(val rawBody: String)
