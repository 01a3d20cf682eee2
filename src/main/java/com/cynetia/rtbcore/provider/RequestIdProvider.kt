/*
 * Supplies fresh identifier strings, with request ids and transaction ids coming from separate
 * calls.
 */
package com.cynetia.rtbcore.provider

interface RequestIdProvider {
    fun newRequestId(): String
    fun newTransactionId(): String
}
