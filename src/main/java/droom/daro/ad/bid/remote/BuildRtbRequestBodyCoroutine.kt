package droom.daro.ad.bid.remote

import android.content.Context
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.DaroSdk
import droom.daro.ad.repository.DaroRemoteRepositoryImpl

internal class BuildRtbRequestBodyCoroutine(
    private val repository: DaroRemoteRepositoryImpl,
    private val context: Context,
    private val input: DaroAdRequestInput,
) {
    /**
     * Privacy signals are resolved once and used both to build the request and in the success
     * result, so both see the same values.
     */
    suspend fun run(): DaroRemoteRepositoryImpl.DaroRtbRequestBodyBuildResult {
        val resolvedPrivacySignals = DaroSdk.resolvedPrivacySignals(context)
        // A build failure is passed on as a Failure carrying its error, with no request body
        // created.
        return when (val result = repository.requestFactory.build(context, input, resolvedPrivacySignals)) {
            is DaroAdRequestBuildResult.Success ->
                DaroRemoteRepositoryImpl.DaroRtbRequestBodyBuildResult.Success(
                    requestBody = repository.toRequestBody(result.request),
                    resolvedPrivacySignals = resolvedPrivacySignals,
                )

            is DaroAdRequestBuildResult.Failure ->
                DaroRemoteRepositoryImpl.DaroRtbRequestBodyBuildResult.Failure(
                    error = result.error,
                )
        }
    }
}
