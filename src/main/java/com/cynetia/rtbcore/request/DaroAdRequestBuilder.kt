/*
 * Turns request input into a ready ad request or a build error, suspending while it works.
 */
package com.cynetia.rtbcore.request

interface DaroAdRequestBuilder {
    suspend fun build(input: DaroAdRequestInput): DaroAdRequestBuildResult
}
