/*
 * Resumes a suspended native-ad request with a NativeAdResult once its Retrofit call finishes.
 * Retrofit calls only one of onFailure and onResponse for each enqueue, so the continuation is
 * resumed once. The response is classified, logged under the "native" label, and turned into an
 * error result when the repository reports an error type. Otherwise the Success body is mapped
 * together with the input and the privacy signals from the built request.
 */
package droom.daro.ad.repository

import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.repository.model.NativeAdResult
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

internal class NativeAdResponseCallback(
    private val continuation: CancellableContinuation<NativeAdResult>,
    private val repository: DaroRemoteRepositoryImpl,
    private val input: DaroAdRequestInput,
    private val success: DaroRtbRequestBodyBuildResultSuccess,
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The cause is discarded, and every transport failure maps to NETWORK_ERROR.
        continuation.resume(NativeAdResult.Error(DaroAdError.NETWORK_ERROR))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val httpResponse = DaroAdHttpResponseClassifier.classify(response, repository.json)
        repository.logAdResponseStatus(adType = "native", response = response, httpResponse = httpResponse)
        // Logging happens before this check, so error responses are logged as well.
        val errorType = repository.toAdErrorOrNull(httpResponse)
        if (errorType != null) {
            continuation.resume(NativeAdResult.Error(errorType))
            return
        }

        // This assumes that a null error type implies a Success classification.
        val apiResponse = (httpResponse as DaroAdHttpResponse.Success).body
        continuation.resume(
            repository.mapNativeResponse(
                apiResponse = apiResponse,
                input = input,
                privacySignals = success.privacySignals,
            ),
        )
    }
}
