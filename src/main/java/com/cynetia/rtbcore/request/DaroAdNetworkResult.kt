/*
 * Outcome of a network ad call: either a response or one error code.
 */
package com.cynetia.rtbcore.request

sealed class DaroAdNetworkResult {
    data class Success(val response: DaroAdResponse) : DaroAdNetworkResult()
    data class Failure(val error: DaroAdNetworkError) : DaroAdNetworkResult()
}
