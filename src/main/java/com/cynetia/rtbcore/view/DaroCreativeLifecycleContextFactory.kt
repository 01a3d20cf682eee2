/*
 * Builds a lifecycle context from the request input and the selected candidate, with the caller
 * choosing the context id and creation timestamp.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdRequestInput

interface DaroCreativeLifecycleContextFactory {
    fun create(
        input: DaroAdRequestInput,
        selected: DaroSelectedCandidate,
        contextId: String,
        createdAt: Long,
    ): DaroCreativeLifecycleContext
}
