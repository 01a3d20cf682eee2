/*
 * Outcome of building an ad request: either a ready request or one build error.
 */
package com.cynetia.rtbcore.request

sealed class DaroAdRequestBuildResult {
    data class Success(val request: DaroAdRequest) : DaroAdRequestBuildResult()
    data class Failure(val error: DaroAdRequestBuildError) : DaroAdRequestBuildResult()
}
