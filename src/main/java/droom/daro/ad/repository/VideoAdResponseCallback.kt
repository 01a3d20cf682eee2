/*
 * Completes a suspended rewarded or interstitial video request with a VideoAdResult. A network
 * failure resumes with NETWORK_ERROR. An HTTP response is classified, logged under a label chosen
 * by the rewarded flag, checked with the repository's error mapping, and, if it is clean, mapped
 * into a result using the input and the privacy signals from the built request body. The rewarded
 * flag affects only the log label.
 */
package droom.daro.ad.repository

import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.repository.model.VideoAdResult
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

internal class VideoAdResponseCallback(
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val repository: DaroRemoteRepositoryImpl,
    private val rewarded: Boolean,
    private val input: DaroAdRequestInput,
    private val success: DaroRtbRequestBodyBuildResultSuccess,
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        continuation.resume(VideoAdResult.Error(DaroAdError.NETWORK_ERROR))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val httpResponse = DaroAdHttpResponseClassifier.classify(response, repository.json)
        repository.logAdResponseStatus(
            adType = if (rewarded) "rewarded" else "interstitial",
            response = response,
            httpResponse = httpResponse,
        )
        // A non-null error type short-circuits, so mapping never sees an error response.
        val errorType = repository.toAdErrorOrNull(httpResponse)
        if (errorType != null) {
            continuation.resume(VideoAdResult.Error(errorType))
            return
        }

        // This is safe only while toAdErrorOrNull returns null solely for Success; otherwise the
        // cast throws.
        val apiResponse = (httpResponse as DaroAdHttpResponse.Success).body
        continuation.resume(
            repository.mapVideoResponse(
                apiResponse = apiResponse,
                input = input,
                privacySignals = success.privacySignals,
            ),
        )
    }
}
