package com.cynetia.rtbcore.request

/**
 * Non-identifier request signals: test content, request timeout, and processing-allowed flags.
 *
 * @property testMode Tag the request as test content.
 * @property timeoutMs Request timeout in ms; `null` = use the internal default.
 * @property allowLocation Signal that location may be processed. Defaults to `true`.
 * @property allowAdvertisingId Signal that the advertising id may be processed. Defaults to `true`.
 */
data class DaroRequestOptions(
    val testMode: Boolean = false,
    val timeoutMs: Int? = null,
    val allowLocation: Boolean = true,
    val allowAdvertisingId: Boolean = true,
)
