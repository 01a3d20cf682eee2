/*
 * Answers every ad request with one fixed result, a NO_FILL failure by default, and lets tests
 * read the encoded wire body.
 */
package com.cynetia.rtbcore.request

class StubDaroAdNetworkService(
    private val fixedResult: DaroAdNetworkResult = DaroAdNetworkResult.Failure(DaroAdNetworkError.NO_FILL),
) : DaroAdNetworkService {

    private fun sendBody(request: DaroAdRequest): String {
        return request.wire.encodedBody()
    }

    override suspend fun requestAd(request: DaroAdRequest): DaroAdNetworkResult {
        // The encoded body is thrown away, but any exception raised while encoding still
        // propagates.
        sendBody(request)
        return fixedResult
    }

    // Test seam: exposes the encoded wire body.
    suspend fun sendBodyForTest(request: DaroAdRequest): String = sendBody(request)
}
