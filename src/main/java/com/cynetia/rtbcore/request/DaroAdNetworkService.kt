/*
 * Sends a built ad request as a suspending call and returns either a response or a failure reason.
 */
package com.cynetia.rtbcore.request

interface DaroAdNetworkService {
    suspend fun requestAd(request: DaroAdRequest): DaroAdNetworkResult
}
