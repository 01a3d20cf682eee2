/*
 * Turns an ad request input into an RTB request body. It resolves privacy signals, passes them to
 * the repository's request factory, and wraps the build result as success or failure. On success
 * the factory's request is converted by the repository into a body.
 */
package droom.daro.ad.bid.remote

import android.content.Context
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.DaroSdk
import droom.daro.ad.repository.DaroRemoteRepositoryImpl
import droom.daro.ad.repository.DaroRtbRequestBodyBuildResultFailure
import droom.daro.ad.repository.DaroRtbRequestBodyBuildResultSuccess

internal class BuildRtbRequestBodyCoroutine(
    private val repository: DaroRemoteRepositoryImpl,
    private val context: Context,
    private val input: DaroAdRequestInput,
) {
    suspend fun run(): DaroRtbRequestBodyBuildResult {
        // Signals are resolved once, and the same value feeds the builder and is returned with the
        // body, so the two always agree.
        val resolvedPrivacySignals = DaroSdk.resolvedPrivacySignals(context)
        return when (val result = repository.requestFactory.build(context, input, resolvedPrivacySignals)) {
            is DaroAdRequestBuildResult.Success ->
                DaroRtbRequestBodyBuildResultSuccess(
                    requestBody = repository.toRequestBody(result.request),
                    privacySignals = resolvedPrivacySignals,
                )

            is DaroAdRequestBuildResult.Failure ->
                DaroRtbRequestBodyBuildResultFailure(
                    error = result.error,
                )
        }
    }
}
