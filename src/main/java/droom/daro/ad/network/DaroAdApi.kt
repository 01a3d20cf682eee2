/*
 * Declares the ad server's Retrofit calls and a helper that turns a prepared bid request into one
 * of them. The bid call returns the raw response body, while the three report calls post form
 * fields and return Call<Unit>, so they carry no parsed response. Nothing is sent until the caller
 * executes or enqueues the returned Call. The extension helper reads the user agent from the
 * request's canonical JSON and sends the request's transport body with its own content type.
 */
package droom.daro.ad.network

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.request.DaroAdRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The ad server's endpoints, relative to the base URL: the bid request, and one form post per
 * report whose field names are the parameter names.
 */
interface DaroAdApi {
    /**
     * The body is sent as supplied, with no converter. The User-Agent header takes whatever string
     * the caller passes, which may be empty when it comes through the extension helper.
     */
    @POST("bid")
    fun requestAd(
        @Body requestBody: RequestBody,
        @Header("User-Agent") userAgent: String,
    ): Call<ResponseBody>

    /**
     * Retrofit leaves out form fields whose value is null, so a null width, height, bidAdId,
     * osVersion, sdk or burl is simply absent from the posted body.
     */
    @FormUrlEncoded
    @POST("impression")
    fun reportImpression(
        @Field("adFormat") adFormat: String,
        @Field("adUnitId") adUnitId: String,
        @Field("width") width: Int?,
        @Field("height") height: Int?,
        @Field("appKey") appKey: String,
        @Field("appVersion") appVersion: String,
        @Field("adId") adId: String,
        @Field("bidAdId") bidAdId: String?,
        @Field("bidCurrency") bidCurrency: String,
        @Field("bidId") bidId: String,
        @Field("bidPrice") bidPrice: Double,
        @Field("bidderName") bidderName: String,
        @Field("impId") impId: String,
        @Field("deviceId") deviceId: String,
        @Field("deviceModel") deviceModel: String,
        @Field("deviceType") deviceType: String,
        @Field("os") os: String,
        @Field("osVersion") osVersion: String?,
        @Field("sdk") sdk: String?,
        @Field("language") language: String,
        @Field("source") source: String,
        @Field("burl") burl: String?,
    ): Call<Unit>

    /**
     * Takes the same fields as the impression report except burl. The same rule applies: a null
     * optional value means that field is not posted.
     */
    @FormUrlEncoded
    @POST("click")
    fun reportClick(
        @Field("adFormat") adFormat: String,
        @Field("adUnitId") adUnitId: String,
        @Field("width") width: Int?,
        @Field("height") height: Int?,
        @Field("appKey") appKey: String,
        @Field("appVersion") appVersion: String,
        @Field("adId") adId: String,
        @Field("bidAdId") bidAdId: String?,
        @Field("bidCurrency") bidCurrency: String,
        @Field("bidId") bidId: String,
        @Field("bidPrice") bidPrice: Double,
        @Field("bidderName") bidderName: String,
        @Field("impId") impId: String,
        @Field("deviceId") deviceId: String,
        @Field("deviceModel") deviceModel: String,
        @Field("deviceType") deviceType: String,
        @Field("os") os: String,
        @Field("osVersion") osVersion: String?,
        @Field("sdk") sdk: String?,
        @Field("language") language: String,
        @Field("source") source: String,
    ): Call<Unit>

    /**
     * The event properties and the client timestamp are posted as plain strings. Their format is
     * entirely up to the caller.
     */
    @FormUrlEncoded
    @POST("event")
    fun reportAdEvent(
        @Field("bundleName") bundleName: String,
        @Field("impId") impId: String,
        @Field("adUnitId") adUnitId: String,
        @Field("adFormat") adFormat: String,
        @Field("appKey") appKey: String,
        @Field("appVersion") appVersion: String,
        @Field("sdk") sdk: String?,
        @Field("os") os: String,
        @Field("osVersion") osVersion: String?,
        @Field("deviceId") deviceId: String,
        @Field("deviceType") deviceType: String,
        @Field("deviceModel") deviceModel: String,
        @Field("language") language: String,
        @Field("adId") adId: String,
        @Field("eventName") eventName: String,
        @Field("eventProperties") eventProperties: String,
        @Field("eventSchemaVersion") eventSchemaVersion: String,
        @Field("clientEventTimestamp") clientEventTimestamp: String,
    ): Call<Unit>
}

/**
 * Extension helper that builds the Retrofit request body and passes the device user agent.
 */
fun DaroAdApi.requestAd(request: DaroAdRequest): Call<ResponseBody> {
    // This yields null when "device" is missing or when "ua" is not a JSON string; for example, a
    // numeric ua falls back to an empty header.
    val userAgent = request.canonicalJson.get("device")
        ?.get("ua") as? JsonValue.JsonString

    // The content type is parsed from the request's own transportContentType rather than fixed
    // here, so the body and its media type stay paired.
    return requestAd(
        request.transportBody.toRequestBody(request.transportContentType.toMediaType()),
        userAgent?.value.orEmpty()
    )
}
