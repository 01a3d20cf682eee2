/*
 * Assembles RTB ad requests in two steps. The banner, native, interstitial and rewarded helpers
 * each return a DaroAdRequestInput that carries the factory's testMode and the SDK's location flag
 * as read at that moment. build then reads device, app, connection, screen, advertising-id, geo
 * and privacy data through the application context. It wraps each in a provider snapshot and
 * passes them, with the input, to the default request builder. The factory keeps only the app key
 * and the test flag, both read-only, so one instance can build any number of inputs and requests.
 */
package droom.daro.ad.network

import android.content.Context
import android.os.Build
import com.cynetia.rtbcore.json.JsonValue.JsonArray
import com.cynetia.rtbcore.json.JsonValue.JsonInt
import com.cynetia.rtbcore.json.JsonValue.JsonString
import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.makeDefaultDaroAdRequestBuilder
import com.cynetia.rtbcore.makeUuidRequestIdProvider
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec
import com.cynetia.rtbcore.request.DaroRequestOptions
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.request.DaroVideoPlacement
import com.cynetia.rtbcore.request.DaroVideoRequestSpec
import droom.daro.ad.bid.util.NativeAssetParamFactory
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.bid.provider.AdvertisingIdentityProviderImpl
import droom.daro.ad.bid.provider.AppInfoProviderImpl
import droom.daro.ad.bid.provider.ConnectionInfoProviderImpl
import droom.daro.ad.bid.provider.DeviceInfoProviderImpl
import droom.daro.ad.bid.provider.LocationSnapshotFactory
import droom.daro.ad.bid.provider.PrivacyProviderImpl
import droom.daro.ad.bid.provider.RequestExtrasProviderImpl
import droom.daro.ad.bid.provider.ScreenInfoProviderImpl
import droom.daro.ad.bid.provider.SdkConfigProviderImpl
import droom.daro.ad.bid.provider.UserAgentProviderImpl
import droom.daro.ad.nativead.internal.DaroNativeRenderCapability
import droom.daro.ad.nativead.internal.NativeAssetId
import droom.daro.ad.nativead.internal.NativeContextType
import droom.daro.ad.nativead.internal.NativePlacementType
import droom.daro.ad.util.DeviceInfoUtil

/**
 * appKey is sent only through the SDK config snapshot in build, while testMode is copied into the
 * options of every input the helper methods create.
 */
internal class DaroRtbAdRequestFactory(
    private val appKey: String,
    private val testMode: Boolean = false,
) {
    /**
     * privacySignals is resolved from DaroSdk on each call unless the caller passes it. The result
     * is whatever the default builder returns for the given input, so the input must come from one
     * of the helpers below or an equivalent factory method.
     */
    suspend fun build(
        context: Context,
        input: DaroAdRequestInput,
        privacySignals: DaroPrivacySignals = DaroSdk.resolvedPrivacySignals(context),
    ): DaroAdRequestBuildResult {
        // Every later lookup goes through the application context, so the snapshots describe the
        // app and its display rather than the specific Context the caller passed.
        val appContext = context.applicationContext
        // The advertising info is fetched once and shared by the device, identity and privacy
        // snapshots, so all three agree on the same id within one request.
        val advertisingInfo = DeviceInfoUtil.getAdvertisingInfo(appContext)
        val deviceInfo = DeviceInfoUtil.buildDeviceInfo(appContext, advertisingInfo = advertisingInfo)
        // Flags 0 asks only for the basic package record of this app, which AppInfoProviderImpl
        // then reads.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val displayMetrics = appContext.resources.displayMetrics
        // The flag is read once here so the geo lookup and the privacy allowLocation value agree.
        // The input's own options read the flag separately when the input was created.
        val locationAutoCollectionEnabled = DaroSdk.locationAutoCollectionEnabled
        // geo can be null, and the privacy snapshot below treats null as no location available.
        val geo = LocationSnapshotFactory.currentGeoSnapshot(appContext, locationAutoCollectionEnabled)

        // The ext map holds two fixed string entries that are the same for every request from this
        // SDK.
        val sdkConfigProvider = SdkConfigProviderImpl(
            SdkConfigSnapshot(
                appKey = appKey,
                sdkName = DaroSdk.SDK_NAME,
                sdkVersion = DaroSdk.VERSION,
                ext = OrderedJsonMap(
                    listOf(
                        "omidpn" to JsonString("examplepartner"),
                        "omidpv" to JsonString("0.5.3"),
                    ),
                ),
            ),
        )
        val appInfoProvider = AppInfoProviderImpl(
            context = appContext,
            packageInfo = packageInfo,
        )
        // osv comes straight from Build.VERSION.RELEASE rather than from deviceInfo. The device
        // type is worked out from the screen configuration by daroDeviceType.
        val deviceInfoProvider = DeviceInfoProviderImpl(
            DeviceInfoSnapshot(
                os = deviceInfo.os,
                osv = Build.VERSION.RELEASE,
                make = deviceInfo.make,
                model = deviceInfo.model,
                deviceType = daroDeviceType(appContext),
                language = deviceInfo.language,
                deviceId = deviceInfo.deviceId,
            ),
        )
        val userAgentProvider = UserAgentProviderImpl(
            UserAgentSnapshot(deviceInfo.userAgent),
        )
        val advertisingIdentityProvider = AdvertisingIdentityProviderImpl(
            advertisingIdentitySnapshotForAdvertisingInfo(advertisingInfo),
        )
        // A blank carrier name, such as "" or "  ", is turned into null so it is reported as
        // absent rather than as an empty string.
        val connectionInfoProvider = ConnectionInfoProviderImpl(
            ConnectionInfoSnapshot(
                connectionType = deviceInfo.connectionType,
                carrier = deviceInfo.carrier.ifBlank { null },
            ),
        )
        // Values are passed by position from the application's display metrics. For example, a
        // 1080x2400 screen with density 2.75 gives 2.75 for both density arguments and densityDpi
        // 440.
        val screenInfoProvider = ScreenInfoProviderImpl(
            ScreenInfoSnapshot(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.density.toDouble(),
                displayMetrics.density.toDouble(),
                displayMetrics.densityDpi,
            ),
        )
        // allowLocation is true only when auto collection is on and a geo snapshot was actually
        // produced. With collection on but geo null, location is still reported as not allowed.
        val privacyProvider = PrivacyProviderImpl(
            privacySnapshotForAdvertisingInfo(
                advertisingInfo = advertisingInfo,
                privacySignals = privacySignals,
                geo = geo,
                allowLocation = locationAutoCollectionEnabled && geo != null,
            ),
        )
        // Request extras are always empty here.
        val requestExtrasProvider = RequestExtrasProviderImpl(
            RequestExtrasSnapshot(OrderedJsonMap()),
        )
        // A new request-id provider is created for each build call.
        val requestIdProvider = makeUuidRequestIdProvider()
        // The builder is recreated on each call from these freshly filled providers and applied
        // once to the input.
        return makeDefaultDaroAdRequestBuilder(
            sdkConfigProvider = sdkConfigProvider,
            appInfoProvider = appInfoProvider,
            deviceInfoProvider = deviceInfoProvider,
            userAgentProvider = userAgentProvider,
            advertisingIdentityProvider = advertisingIdentityProvider,
            connectionInfoProvider = connectionInfoProvider,
            screenInfoProvider = screenInfoProvider,
            privacyProvider = privacyProvider,
            requestExtrasProvider = requestExtrasProvider,
            requestIdProvider = requestIdProvider,
        ).build(input)
    }

    /**
     * Width and height are taken as raw pixels. Without a position, UNKNOWN is sent through its
     * rtbPosition mapping.
     */
    fun bannerInput(
        adUnitId: String,
        widthPx: Int,
        heightPx: Int,
        position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
    ): DaroAdRequestInput {
        return DaroAdRequestInput.banner(
            adUnitId = adUnitId,
            size = DaroAdSize(
                width = widthPx,
                height = heightPx,
                unit = DaroSizeUnit.PIXEL,
            ),
            position = position.rtbPosition,
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled,
            ),
        )
    }

    /**
     * The public overload fixes the capability to IMAGE_ONLY, so requests made through it never
     * include the video asset.
     */
    fun nativeInput(
        adUnitId: String,
    ): DaroAdRequestInput = nativeInput(
        adUnitId = adUnitId,
        capability = DaroNativeRenderCapability.IMAGE_ONLY,
    )

    internal fun nativeInput(
        adUnitId: String,
        capability: DaroNativeRenderCapability,
    ): DaroAdRequestInput {
        // Title, main image and description are marked required, and the other assets are
        // optional. The main image asks for at least 600x315 with a 191:100 ratio (600/315 ≈ 1.90,
        // close to 1.91). The list is mutable so the video asset can be appended after it.
        val nativeAssets = mutableListOf(
            DaroNativeAssetSpec(
                id = NativeAssetId.TITLE,
                required = true,
                kind = DaroNativeAssetKind.TITLE,
                params = mapOf(
                    "len" to JsonInt(90),
                ),
            ),
            DaroNativeAssetSpec(
                id = NativeAssetId.MAIN_IMAGE,
                required = true,
                kind = DaroNativeAssetKind.IMG,
                params = mapOf(
                    NativeAssetParamFactory.param("type", 3),
                    NativeAssetParamFactory.param("wmin", 600),
                    NativeAssetParamFactory.param("hmin", 315),
                    NativeAssetParamFactory.param("wratio", 191),
                    NativeAssetParamFactory.param("hratio", 100),
                ),
            ),
            DaroNativeAssetSpec(
                id = NativeAssetId.ICON,
                required = false,
                kind = DaroNativeAssetKind.IMG,
                params = mapOf(
                    NativeAssetParamFactory.param("type", 1),
                    NativeAssetParamFactory.param("wmin", 50),
                    NativeAssetParamFactory.param("hmin", 50),
                ),
            ),
            DaroNativeAssetSpec(
                id = NativeAssetId.DESCRIPTION,
                required = true,
                kind = DaroNativeAssetKind.DATA,
                params = mapOf(
                    NativeAssetParamFactory.param("type", 2),
                    NativeAssetParamFactory.param("len", 140),
                ),
            ),
            DaroNativeAssetSpec(
                id = NativeAssetId.CTA_TEXT,
                required = false,
                kind = DaroNativeAssetKind.DATA,
                params = mapOf(
                    NativeAssetParamFactory.param("type", 12),
                    NativeAssetParamFactory.param("len", 25),
                ),
            ),
            DaroNativeAssetSpec(
                id = NativeAssetId.RATING,
                required = false,
                kind = DaroNativeAssetKind.DATA,
                params = mapOf(
                    NativeAssetParamFactory.param("type", 3),
                    NativeAssetParamFactory.param("len", 140),
                ),
            ),
            DaroNativeAssetSpec(
                id = NativeAssetId.PRICE,
                required = false,
                kind = DaroNativeAssetKind.DATA,
                params = mapOf(
                    NativeAssetParamFactory.param("type", 6),
                    NativeAssetParamFactory.param("len", 140),
                ),
            ),
            DaroNativeAssetSpec(
                id = NativeAssetId.ADVERTISER,
                required = false,
                kind = DaroNativeAssetKind.DATA,
                params = mapOf(
                    NativeAssetParamFactory.param("type", 1),
                    NativeAssetParamFactory.param("len", 140),
                ),
            ),
        )
        // Only the PREBID_VAST capability adds the video asset. Every other capability sends the
        // eight image and text assets unchanged.
        if (capability == DaroNativeRenderCapability.PREBID_VAST) {
            // The video asset goes last in the list. Its mimes and protocols come from the shared
            // lists in the support file, and durations are limited to 5 to 30.
            nativeAssets += DaroNativeAssetSpec(
                id = NativeAssetId.VIDEO,
                required = false,
                kind = DaroNativeAssetKind.VIDEO,
                params = mapOf(
                    "mimes" to JsonArray(videoMimes.map(::JsonString)),
                    NativeAssetParamFactory.param("minduration", 5),
                    NativeAssetParamFactory.param("maxduration", 30),
                    "protocols" to JsonArray(protocols.map { JsonInt(it.toLong()) }),
                ),
            )
        }
        // Every native request is sent as in-feed content using the spec's SUPPORTED_VERSION.
        return DaroAdRequestInput.native(
            adUnitId = adUnitId,
            nativeSpec = DaroNativeRequestSpec(
                version = DaroNativeRequestSpec.SUPPORTED_VERSION,
                context = NativeContextType.CONTENT,
                plcmttype = NativePlacementType.IN_FEED,
                assets = nativeAssets,
            ),
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled,
            ),
        )
    }

    /**
     * The same pixel size fills both the display size and the video spec. rewarded is false, which
     * separates this request from rewardedInput.
     */
    fun interstitialInput(
        adUnitId: String,
        widthPx: Int,
        heightPx: Int,
    ): DaroAdRequestInput {
        return DaroAdRequestInput.interstitial(
            adUnitId = adUnitId,
            size = DaroAdSize(widthPx, heightPx, DaroSizeUnit.PIXEL),
            videoSpec = DaroVideoRequestSpec(
                width = widthPx,
                height = heightPx,
                placement = DaroVideoPlacement.INTERSTITIAL,
                rewarded = false,
            ),
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled,
            ),
        )
    }

    /**
     * This matches interstitialInput except for the rewarded factory method, the REWARDED
     * placement and rewarded = true.
     */
    fun rewardedInput(
        adUnitId: String,
        widthPx: Int,
        heightPx: Int,
    ): DaroAdRequestInput {
        return DaroAdRequestInput.rewarded(
            adUnitId = adUnitId,
            size = DaroAdSize(widthPx, heightPx, DaroSizeUnit.PIXEL),
            videoSpec = DaroVideoRequestSpec(
                width = widthPx,
                height = heightPx,
                placement = DaroVideoPlacement.REWARDED,
                rewarded = true,
            ),
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled,
            ),
        )
    }
}
