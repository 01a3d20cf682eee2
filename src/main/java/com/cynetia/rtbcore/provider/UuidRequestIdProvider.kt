package com.cynetia.rtbcore.provider

import java.util.UUID

/** Gives a random UUID for every request and transaction identifier. */
class UuidRequestIdProvider : RequestIdProvider {
    /**
     * Each call returns a new random id, and nothing is cached.
     */
    override fun newRequestId(): String = UUID.randomUUID().toString()

    override fun newTransactionId(): String = UUID.randomUUID().toString()
}
