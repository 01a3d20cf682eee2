package droom.daro.ad.network

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.request.DaroAdRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * Extension helper that builds the Retrofit request body and passes the device user agent.
 */
fun DaroAdApi.requestAd(request: DaroAdRequest): Call<ResponseBody> {
    // A missing device object, a missing ua field or a non-string ua value all give null here
    // rather than an error.
    val userAgent = request.canonicalJson.get("device")
        ?.get("ua") as? JsonValue.JsonString

    // The body keeps the request's own transport encoding, and a null user agent is sent as an
    // empty string.
    return requestAd(
        request.transportBody.toRequestBody(request.transportContentType.toMediaType()),
        userAgent?.value.orEmpty()
    )
}
