/*
 * Loads ads over HTTP and reports impression, click and ad events for one app key. Each ad load
 * builds a request input with requestFactory and turns it into a request body on the IO
 * dispatcher. It then either maps a debug fixture response directly or enqueues a Retrofit call,
 * whose callback resumes the suspended coroutine with a banner, native or video result. The shared
 * json instance drives the Retrofit converter, and the Retrofit client and API proxy are created
 * lazily on first network use. Event reports gather app and device fields through
 * resolveRequestParams and resolve to whether the server answered with a 2xx status, or to true
 * when fixture tracking is skipped.
 */
package droom.daro.ad.repository

import android.content.Context
import android.os.Build
import com.cynetia.rtbcore.request.DaroAdRequest
import com.cynetia.rtbcore.request.DaroAdRequestBuildError
import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.bid.remote.BuildRtbRequestBodyCoroutine
import droom.daro.ad.bid.remote.DaroRtbRequestBodyBuildResult
import droom.daro.ad.bid.remote.EventBaseParams
import droom.daro.ad.bid.remote.LoggingInterceptor
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.core.DaroConfig
import droom.daro.ad.core.model.DaroAdType
import droom.daro.ad.core.tracking.DaroRemoteBaseUrlResolver
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.debug.DaroRuntimeDebugHooks
import droom.daro.ad.nativead.internal.DaroNativeRenderCapability
import droom.daro.ad.network.DaroAdApi
import droom.daro.ad.network.DaroRtbAdRequestFactory
import droom.daro.ad.network.DaroRtbResponseMapper
import droom.daro.ad.network.DaroRtbSelectionResult
import droom.daro.ad.network.DaroVideoProgressEventContract
import droom.daro.ad.network.model.DaroAdResponse
import droom.daro.ad.repository.model.AdInfo
import droom.daro.ad.repository.model.BannerAdResult
import droom.daro.ad.repository.model.NativeAdResult
import droom.daro.ad.repository.model.VideoAdResult
import droom.daro.ad.util.DaroUserAgent
import droom.daro.ad.util.DeviceInfoUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * DaroRemoteRepository 구현체
 *
 * Retrofit + OkHttp 기반 실제 네트워크 구현
 */
internal class DaroRemoteRepositoryImpl(
  private val apiKey: String,
  testMode: Boolean = false,
) : DaroRemoteRepository {

  /**
   * The companion holds stateless helpers. Anything that belongs to an instance is passed in
   * explicitly, as buildRetrofit does when it takes the repository only to reach its json.
   */
  companion object {
    private const val TAG = "DaroRemoteRepository"
    /**
     * ignoreUnknownKeys lets responses carry fields the models do not declare. encodeDefaults
     * writes properties even when they hold their default value. coerceInputValues turns a null or
     * unknown enum value into the property default for non-null properties that have one.
     */
    private fun JsonBuilder.configureJson() {
      ignoreUnknownKeys = true
      encodeDefaults = true
      coerceInputValues = true
    }

    /**
     * Timeouts come from DaroConfig, and the logging interceptor sees every request. The base URL
     * is resolved once, when this runs, so with the lazy retrofit property a repository keeps the
     * first URL it resolved for its whole life.
     */
    private fun buildRetrofit(repository: DaroRemoteRepositoryImpl): Retrofit {
      val client = OkHttpClient.Builder()
        .connectTimeout(DaroConfig.DEFAULT_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(DaroConfig.DEFAULT_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(DaroConfig.DEFAULT_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .addInterceptor(LoggingInterceptor)
        .build()
      // The converter uses the repository's own json, so request encoding and response decoding
      // follow the same rules as configureJson.
      return Retrofit.Builder()
        .baseUrl(DaroRemoteBaseUrlResolver.resolve())
        .addConverterFactory(repository.json.asConverterFactory("application/json".toMediaType()))
        .client(client)
        .build()
    }

    /**
     * Success is the only variant that yields null, meaning no error. NoFill is matched without
     * "is" because it is a single object rather than a class.
     */
    private fun DaroAdHttpResponse.toAdErrorOrNull(): DaroAdError? {
      return when (this) {
        is DaroAdHttpResponse.Success -> null
        DaroAdHttpResponse.NoFill -> DaroAdError.NO_FILL
        is DaroAdHttpResponse.Invalid -> DaroAdError.INVALID_RESPONSE
        is DaroAdHttpResponse.NetworkFailure -> DaroAdError.NETWORK_ERROR
      }
    }

    /**
     * A bid the mapper selects still counts as NO_FILL when its markup is null or blank. For
     * example, adMarkup "   " gives Error(NO_FILL) even though a bid was chosen. Otherwise the bid
     * is copied with the privacy signals in force for this request.
     */
    private fun mapToBannerResult(
      response: DaroAdResponse,
      input: DaroAdRequestInput,
      privacySignals: DaroPrivacySignals,
    ): BannerAdResult {
      return when (val selection = DaroRtbResponseMapper.selectResult(response, input)) {
        is DaroRtbSelectionResult.Selected -> {
          if (selection.selectedBid.bid.adMarkup.isNullOrBlank()) {
            BannerAdResult.Error(DaroAdError.NO_FILL)
          } else {
            BannerAdResult.Success(
              response = response,
              selectedBid = selection.selectedBid.copy(privacySignals = privacySignals),
            )
          }
        }

        DaroRtbSelectionResult.NoFill -> BannerAdResult.Error(DaroAdError.NO_FILL)
        is DaroRtbSelectionResult.Invalid -> BannerAdResult.Error(DaroAdError.INVALID_RESPONSE)
      }
    }

    /**
     * Follows the same rules as mapToBannerResult, except that Success also keeps the request
     * input alongside the response and the chosen bid.
     */
    private fun mapToNativeResult(
      response: DaroAdResponse,
      input: DaroAdRequestInput,
      privacySignals: DaroPrivacySignals,
    ): NativeAdResult {
      return when (val selection = DaroRtbResponseMapper.selectResult(response, input)) {
        is DaroRtbSelectionResult.Selected -> {
          if (selection.selectedBid.bid.adMarkup.isNullOrBlank()) {
            NativeAdResult.Error(DaroAdError.NO_FILL)
          } else {
            NativeAdResult.Success(
              response = response,
              selectedBid = selection.selectedBid.copy(privacySignals = privacySignals),
              requestInput = input,
            )
          }
        }

        DaroRtbSelectionResult.NoFill -> NativeAdResult.Error(DaroAdError.NO_FILL)
        is DaroRtbSelectionResult.Invalid -> NativeAdResult.Error(DaroAdError.INVALID_RESPONSE)
      }
    }

    /**
     * Follows the same rules as mapToBannerResult. On Success the privacy signals are stored
     * twice: on the copied bid and on the result itself.
     */
    private fun mapToVideoResult(
      response: DaroAdResponse,
      input: DaroAdRequestInput,
      privacySignals: DaroPrivacySignals,
    ): VideoAdResult {
      return when (val selection = DaroRtbResponseMapper.selectResult(response, input)) {
        is DaroRtbSelectionResult.Selected -> {
          if (selection.selectedBid.bid.adMarkup.isNullOrBlank()) {
            VideoAdResult.Error(DaroAdError.NO_FILL)
          } else {
            VideoAdResult.Success(
              response = response,
              selectedBid = selection.selectedBid.copy(privacySignals = privacySignals),
              privacySignals = privacySignals,
            )
          }
        }

        DaroRtbSelectionResult.NoFill -> VideoAdResult.Error(DaroAdError.NO_FILL)
        is DaroRtbSelectionResult.Invalid -> VideoAdResult.Error(DaroAdError.INVALID_RESPONSE)
      }
    }

    /**
     * call.request() builds the OkHttp request without sending it, so the logged URL is the final
     * one, with the resolved base URL and path, before the call is enqueued.
     */
    private fun logRequestUrl(
      format: String,
      input: DaroAdRequestInput,
      call: Call<*>,
    ) {
      DaroLogger.debug(
        TAG,
        "requestAd[$format] url=${call.request().url}, testMode=${input.options.testMode}"
      )
    }

    /**
     * Success and NoFill are logged at debug level, while Invalid and NetworkFailure are logged at
     * error level with their reason. For example, a 200 status decoding three bids logs
     * "status=200 -> OK_DECODE (3 bids)".
     */
    private fun logResponseStatus(
      format: String,
      response: Response<*>,
      httpResponse: DaroAdHttpResponse,
    ) {
      val code = response.code()
      when (httpResponse) {
        is DaroAdHttpResponse.Success ->
          DaroLogger.debug(TAG, "requestAd[$format] status=$code -> OK_DECODE (${httpResponse.body.bids.size} bids)")

        DaroAdHttpResponse.NoFill ->
          DaroLogger.debug(TAG, "requestAd[$format] status=$code -> NO_FILL")

        is DaroAdHttpResponse.Invalid ->
          DaroLogger.error(
            TAG,
            "requestAd[$format] status=$code -> INVALID_RESPONSE (${httpResponse.reason})"
          )

        is DaroAdHttpResponse.NetworkFailure ->
          DaroLogger.error(
            TAG,
            "requestAd[$format] status=$code -> NETWORK_ERROR (${httpResponse.reason})"
          )
      }
    }
  }

  /**
   * json is initialised in the constructor. retrofit reads it only on first use through lazy, so
   * the converter never sees an uninitialised property.
   */
  internal val json = Json { configureJson() }
  /**
   * No network objects are created until the first ad request or report touches api.
   */
  private val retrofit by lazy { buildRetrofit(this) }
  private val api by lazy { retrofit.create(DaroAdApi::class.java) }
  /**
   * testMode is handed only to the factory and is not otherwise kept by this class.
   */
  internal val requestFactory = DaroRtbAdRequestFactory(
    appKey = apiKey,
    testMode = testMode,
  )

  /**
   * Runs on the IO dispatcher because resolving privacy signals and building the request may touch
   * the package manager and device state. A build error or any exception becomes a Failure, which
   * callers map to INTERNAL_ERROR.
   */
  private suspend fun buildRequestBody(
    context: Context,
    input: DaroAdRequestInput,
  ): DaroRtbRequestBodyBuildResult = withContext(Dispatchers.IO) {
    // Both a build error returned by run() and a thrown exception leave this block as a
    // non-success result.
    try {
      BuildRtbRequestBodyCoroutine(this@DaroRemoteRepositoryImpl, context, input).run()
    } catch (e: Exception) {
      DaroRtbRequestBodyBuildResultFailure(DaroAdRequestBuildError.INTERNAL_ERROR)
    }
  }

  /**
   * The body bytes and content type both come from the already-built request, so the transport
   * format is chosen by DaroAdRequest rather than by this repository.
   */
  internal fun toRequestBody(request: DaroAdRequest): RequestBody =
    request.transportBody.toRequestBody(request.transportContentType.toMediaType())

  /**
   * These internal wrappers expose the private companion helpers to other classes in the module,
   * such as the response callbacks, which are handed this repository.
   */
  internal fun logAdResponseStatus(adType: String, response: Response<*>, httpResponse: DaroAdHttpResponse) =
    logResponseStatus(adType, response, httpResponse)

  internal fun toAdErrorOrNull(httpResponse: DaroAdHttpResponse): DaroAdError? = httpResponse.toAdErrorOrNull()

  internal fun mapBannerResponse(apiResponse: DaroAdResponse, input: DaroAdRequestInput, privacySignals: DaroPrivacySignals) =
    mapToBannerResult(apiResponse, input, privacySignals)

  internal fun mapNativeResponse(apiResponse: DaroAdResponse, input: DaroAdRequestInput, privacySignals: DaroPrivacySignals) =
    mapToNativeResult(apiResponse, input, privacySignals)

  internal fun mapVideoResponse(apiResponse: DaroAdResponse, input: DaroAdRequestInput, privacySignals: DaroPrivacySignals) =
    mapToVideoResult(apiResponse, input, privacySignals)

  private suspend fun resolveRequestParams(
    context: Context,
    adUnitId: String,
    adFormat: String,
    impId: String,
    privacySignals: DaroPrivacySignals,
  ): EventBaseParams {
    // The source field is this fixed literal, not the host app's package name.
    val bundleName = "example bid sdk"
    // A package without a versionName is reported as "undefined".
    val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "undefined"
    val sdkVersion = DaroSdk.VERSION
    val os = DaroConfig.OS
    val osVersion = Build.VERSION.RELEASE
    val deviceId = DeviceInfoUtil.getDeviceId(context)
    val deviceType = DaroConfig.DEVICE_TYPE
    val deviceModel = Build.MODEL
    val language = DeviceInfoUtil.getLanguage()
    // The advertising ID is fetched through the callback; resolveEventAdvertisingId returns it
    // whatever the privacy signals say.
    val adId = resolveEventAdvertisingId(
      privacySignals = privacySignals,
      advertisingIdProvider = { DeviceInfoUtil.getAdvertisingId(context) },
    )
    // When no advertising ID is available, adId is sent as an empty string rather than null.
    return EventBaseParams(
      source = bundleName,
      impId = impId,
      adUnitId = adUnitId,
      adFormat = adFormat,
      appKey = apiKey,
      appVersion = appVersion,
      sdkVersion = sdkVersion,
      os = os,
      osVersion = osVersion,
      deviceId = deviceId,
      deviceType = deviceType,
      deviceModel = deviceModel,
      language = language,
      adId = adId.orEmpty()
    )
  }

  override suspend fun requestBannerAd(
    context: Context,
    adUnitId: String,
    width: Int,
    height: Int,
    position: DaroBannerPosition,
  ): BannerAdResult {
    // The banner size is passed to the factory as pixel width and height.
    val bannerRequest = requestFactory.bannerInput(
      adUnitId = adUnitId,
      widthPx = width,
      heightPx = height,
      position = position,
    )
    val requestBodyResult = buildRequestBody(context, bannerRequest)

    // Any build outcome other than Success ends the load here with INTERNAL_ERROR, and no network
    // call or fixture lookup follows.
    if (requestBodyResult !is DaroRtbRequestBodyBuildResultSuccess) {
      return BannerAdResult.Error(DaroAdError.INTERNAL_ERROR)
    }

    val requestBody = requestBodyResult.requestBody

    // The fixture is checked only after the body has been built, so it reuses the privacy signals
    // resolved during the build, and a build failure still prevents the fixture from being used.
    DaroRuntimeDebugHooks.bannerFixtureResponse(width = width, height = height)?.let { fixtureResponse ->
      DaroLogger.debug(TAG, "Using raw VAST banner fixture response adUnitId=$adUnitId")
      return mapToBannerResult(
        response = fixtureResponse,
        input = bannerRequest,
        privacySignals = requestBodyResult.privacySignals,
      )
    }

    // The coroutine stays suspended until the callback resumes it. The callback receives this
    // repository, the banner input and the build result, so it can map the response with the same
    // privacy signals.
    return suspendCancellableCoroutine { cont ->
      val call = api.requestAd(requestBody = requestBody, userAgent = DaroUserAgent.shared.get(context))
      logRequestUrl(format = "banner", input = bannerRequest, call = call)
      call.enqueue(BannerAdResponseCallback(cont, this, bannerRequest, requestBodyResult))
    }
  }

  /**
   * Without an explicit capability, native ads are requested as IMAGE_ONLY.
   */
  override suspend fun loadNativeAd(context: Context, adUnitId: String): NativeAdResult {
    return loadNativeAd(context, adUnitId, DaroNativeRenderCapability.IMAGE_ONLY)
  }

  override suspend fun loadNativeAd(
    context: Context,
    adUnitId: String,
    capability: DaroNativeRenderCapability,
  ): NativeAdResult {
    val nativeRequest = requestFactory.nativeInput(adUnitId, capability)
    val requestBodyResult = buildRequestBody(context, nativeRequest)

    if (requestBodyResult !is DaroRtbRequestBodyBuildResultSuccess) {
      return NativeAdResult.Error(DaroAdError.INTERNAL_ERROR)
    }

    val requestBody = requestBodyResult.requestBody

    // A video native fixture is requested only when the capability is PREBID_VAST; every other
    // capability asks for the non-video fixture.
    DaroRuntimeDebugHooks.nativeFixtureResponse(
      videoRequested = capability == DaroNativeRenderCapability.PREBID_VAST,
    )?.let { fixtureResponse ->
      DaroLogger.debug(
        TAG,
        "Using native fixture response capability=${capability.name} adUnitId=$adUnitId"
      )
      return mapToNativeResult(
        response = fixtureResponse,
        input = nativeRequest,
        privacySignals = requestBodyResult.privacySignals,
      )
    }

    return suspendCancellableCoroutine { cont ->
      val call = api.requestAd(requestBody = requestBody, userAgent = DaroUserAgent.shared.get(context))
      logRequestUrl(format = "native", input = nativeRequest, call = call)
      call.enqueue(NativeAdResponseCallback(cont, this, nativeRequest, requestBodyResult))
    }
  }

  override suspend fun loadVideoAd(context: Context, adUnitId: String, rewarded: Boolean): VideoAdResult {
    // Fullscreen requests use the whole display size in pixels, for example 1080 by 2400 on such a
    // screen.
    val metrics = context.resources.displayMetrics
    val width = metrics.widthPixels
    val height = metrics.heightPixels
    val videoRequest = if (rewarded) {
      requestFactory.rewardedInput(adUnitId, width, height)
    } else {
      requestFactory.interstitialInput(adUnitId, width, height)
    }

    // Unlike the banner and native paths, the fixture is checked before the request body is built.
    // The privacy signals are therefore resolved here directly, and a body build failure cannot
    // block the fixture.
    val fixture = DaroRuntimeDebugHooks.fullscreenFixtureResponse(
      adUnitId = adUnitId,
      rewarded = rewarded,
      width = width,
      height = height,
    )
    if (fixture != null) {
      DaroLogger.debug(
        TAG,
        "Using fullscreen fixture response format=${if (rewarded) "rewarded" else "interstitial"} adUnitId=$adUnitId"
      )
      return mapToVideoResult(
        response = fixture,
        input = videoRequest,
        privacySignals = DaroSdk.resolvedPrivacySignals(context),
      )
    }

    // Any non-success build result ends the load here with INTERNAL_ERROR, so no network call is
    // made.
    val requestBodyResult = buildRequestBody(context, videoRequest)

    if (requestBodyResult !is DaroRtbRequestBodyBuildResultSuccess) {
      return VideoAdResult.Error(DaroAdError.INTERNAL_ERROR)
    }

    val requestBody = requestBodyResult.requestBody

    return suspendCancellableCoroutine { cont ->
      val call = api.requestAd(requestBody = requestBody, userAgent = DaroUserAgent.shared.get(context))
      // The logged format follows the rewarded flag: true logs "rewarded" and false logs
      // "interstitial".
      logRequestUrl(format = if (rewarded) "rewarded" else "interstitial", input = videoRequest, call = call)
      // The callback receives the rewarded flag as well as the request input and the build result.
      call.enqueue(VideoAdResponseCallback(cont, this, rewarded, videoRequest, requestBodyResult))
    }
  }

  override suspend fun reportImpression(
    context: Context,
    adUnitId: String,
    adType: DaroAdType,
    adInfo: AdInfo,
    privacySignals: DaroPrivacySignals,
  ): Boolean {
    // For impressions flagged by the debug hooks, the method reports success without any network
    // request.
    if (DaroRuntimeDebugHooks.shouldSkipFixtureTracking(adInfo.impId)) {
      return true
    }

    // The event fields are gathered before the call is created, and the ad type supplies both the
    // format name and the size.
    val eventParams = resolveRequestParams(
      context = context,
      adUnitId = adUnitId,
      adFormat = adType.formatName,
      impId = adInfo.impId,
      privacySignals = privacySignals,
    )

    // Bid fields come from adInfo and device fields from eventParams. Impressions also send burl,
    // which click reports do not send.
    return suspendCancellableCoroutine { cont ->
      val call = api.reportImpression(
        adFormat = eventParams.adFormat,
        adUnitId = eventParams.adUnitId,
        width = adType.width,
        height = adType.height,
        appKey = eventParams.appKey,
        appVersion = eventParams.appVersion,
        adId = eventParams.adId,
        bidAdId = adInfo.bidAdId,
        bidCurrency = adInfo.bidCurrency,
        bidId = adInfo.bidId,
        bidPrice = adInfo.bidPrice,
        bidderName = adInfo.bidderName,
        impId = eventParams.impId,
        deviceId = eventParams.deviceId,
        deviceModel = eventParams.deviceModel,
        deviceType = eventParams.deviceType,
        os = eventParams.os,
        osVersion = eventParams.osVersion,
        sdk = eventParams.sdkVersion,
        language = eventParams.language,
        source = eventParams.source,
        burl = adInfo.burl,
      )
      // The result is true only for a 2xx status. Any other status, or a transport failure,
      // resumes with false instead of throwing.
      call.enqueue(object : Callback<Unit> {
        override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
          cont.resume(response.isSuccessful)
        }

        override fun onFailure(call: Call<Unit>, t: Throwable) {
          cont.resume(false)
        }
      })
    }
  }

  /**
   * Sends the same fields as reportImpression except burl, and returns the same way: true for a
   * 2xx status, false otherwise, true when fixture tracking is skipped.
   */
  override suspend fun reportClick(
    context: Context,
    adUnitId: String,
    adType: DaroAdType,
    adInfo: AdInfo,
    privacySignals: DaroPrivacySignals,
  ): Boolean {
    if (DaroRuntimeDebugHooks.shouldSkipFixtureTracking(adInfo.impId)) {
      return true
    }

    val eventParams = resolveRequestParams(
      context = context,
      adUnitId = adUnitId,
      adFormat = adType.formatName,
      impId = adInfo.impId,
      privacySignals = privacySignals,
    )

    return suspendCancellableCoroutine { cont ->
      val call = api.reportClick(
        adFormat = eventParams.adFormat,
        adUnitId = eventParams.adUnitId,
        width = adType.width,
        height = adType.height,
        appKey = eventParams.appKey,
        appVersion = eventParams.appVersion,
        adId = eventParams.adId,
        bidAdId = adInfo.bidAdId,
        bidCurrency = adInfo.bidCurrency,
        bidId = adInfo.bidId,
        bidPrice = adInfo.bidPrice,
        bidderName = adInfo.bidderName,
        impId = eventParams.impId,
        deviceId = eventParams.deviceId,
        deviceModel = eventParams.deviceModel,
        deviceType = eventParams.deviceType,
        os = eventParams.os,
        osVersion = eventParams.osVersion,
        sdk = eventParams.sdkVersion,
        language = eventParams.language,
        source = eventParams.source,
      )
      call.enqueue(object : Callback<Unit> {
        override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
          cont.resume(response.isSuccessful)
        }

        override fun onFailure(call: Call<Unit>, t: Throwable) {
          cont.resume(false)
        }
      })
    }
  }

  /**
   * Unlike the other reports, this one does not check whether fixture tracking should be skipped.
   * The format, event name and schema version are fixed by DaroVideoProgressEventContract, and
   * only the event properties depend on progressStatus.
   */
  override suspend fun reportVideoProgressEvent(
    context: Context,
    adUnitId: String,
    impId: String,
    progressStatus: String,
    clientEventTimestamp: String,
    privacySignals: DaroPrivacySignals,
  ): Boolean {
    val eventParams = resolveRequestParams(
      context = context,
      adUnitId = adUnitId,
      adFormat = DaroVideoProgressEventContract.AD_FORMAT,
      impId = impId,
      privacySignals = privacySignals,
    )

    return suspendCancellableCoroutine { cont ->
      val call = api.reportAdEvent(
        bundleName = eventParams.source,
        impId = eventParams.impId,
        adUnitId = eventParams.adUnitId,
        adFormat = eventParams.adFormat,
        appKey = eventParams.appKey,
        appVersion = eventParams.appVersion,
        sdk = eventParams.sdkVersion,
        os = eventParams.os,
        osVersion = eventParams.osVersion,
        deviceId = eventParams.deviceId,
        deviceType = eventParams.deviceType,
        deviceModel = eventParams.deviceModel,
        language = eventParams.language,
        adId = eventParams.adId,
        eventName = DaroVideoProgressEventContract.EVENT_NAME,
        eventProperties = DaroVideoProgressEventContract.eventProperties(progressStatus),
        eventSchemaVersion = DaroVideoProgressEventContract.SCHEMA_VERSION,
        clientEventTimestamp = clientEventTimestamp,
      )
      // The result is true for a 2xx status and false for any other status or a transport failure.
      call.enqueue(object : Callback<Unit> {
        override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
          cont.resume(response.isSuccessful)
        }

        override fun onFailure(call: Call<Unit>, t: Throwable) {
          cont.resume(false)
        }
      })
    }
  }

  /**
   * This generic event report passes the caller's event name, properties and schema version
   * through unchanged.
   */
  override suspend fun reportAdEvent(
    context: Context,
    adUnitId: String,
    impId: String,
    adFormat: String,
    eventName: String,
    eventProperties: String,
    eventSchemaVersion: String,
    clientEventTimestamp: String,
  ): Boolean {
    if (DaroRuntimeDebugHooks.shouldSkipFixtureTracking(impId)) {
      return true
    }

    // This method takes no privacy signals parameter, so it resolves the current signals from
    // DaroSdk before building the event fields.
    val privacySignals = DaroSdk.resolvedPrivacySignals(context)
    val eventParams = resolveRequestParams(
      context = context,
      adUnitId = adUnitId,
      adFormat = adFormat,
      impId = impId,
      privacySignals = privacySignals,
    )

    return suspendCancellableCoroutine { cont ->
      val call = api.reportAdEvent(
        bundleName = eventParams.source,
        impId = eventParams.impId,
        adUnitId = eventParams.adUnitId,
        adFormat = eventParams.adFormat,
        appKey = eventParams.appKey,
        appVersion = eventParams.appVersion,
        sdk = eventParams.sdkVersion,
        os = eventParams.os,
        osVersion = eventParams.osVersion,
        deviceId = eventParams.deviceId,
        deviceType = eventParams.deviceType,
        deviceModel = eventParams.deviceModel,
        language = eventParams.language,
        adId = eventParams.adId,
        eventName = eventName,
        eventProperties = eventProperties,
        eventSchemaVersion = eventSchemaVersion,
        clientEventTimestamp = clientEventTimestamp,
      )
      // The result is true only for a 2xx status, and false for any other status or a transport
      // failure.
      call.enqueue(object : Callback<Unit> {
        override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
          cont.resume(response.isSuccessful)
        }

        override fun onFailure(call: Call<Unit>, t: Throwable) {
          cont.resume(false)
        }
      })
    }
  }
}
