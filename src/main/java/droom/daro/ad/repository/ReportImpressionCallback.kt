/*
 * Resumes the waiting coroutine with true when the impression report returns a 2xx status. Any
 * other status or a transport error gives false.
 */
package droom.daro.ad.repository

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

class ReportImpressionCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // A 404 resumes with false here, the same as a thrown transport error in onFailure.
        continuation.resume(response.isSuccessful)
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        continuation.resume(false)
    }
}
