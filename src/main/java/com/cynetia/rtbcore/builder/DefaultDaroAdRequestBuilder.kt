/*
 * Builds one ad request from a caller's input plus snapshots from ten injected providers,
 * producing both a canonical OpenRTB object and a serialized wire body. Input goes through two
 * validation passes: one on the raw input alone, and one after the screen snapshot is taken,
 * because unit-based sizes can only be checked against the device density. The privacy gate
 * decides which identity fields reach the device object. Assembly then fills the app, device,
 * regs, user, source and a single impression. A transport overlay carrying app, SDK and device
 * identifiers is serialized together with that request.
 */
package com.cynetia.rtbcore.builder

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.model.ortb.OrtbApp
import com.cynetia.rtbcore.model.ortb.OrtbBanner
import com.cynetia.rtbcore.model.ortb.OrtbDevice
import com.cynetia.rtbcore.model.ortb.OrtbFormat
import com.cynetia.rtbcore.model.ortb.OrtbGeo
import com.cynetia.rtbcore.model.ortb.OrtbImp
import com.cynetia.rtbcore.model.ortb.OrtbImpExt
import com.cynetia.rtbcore.model.ortb.OrtbNative
import com.cynetia.rtbcore.model.ortb.OrtbRegs
import com.cynetia.rtbcore.model.ortb.OrtbRequest
import com.cynetia.rtbcore.model.ortb.OrtbSource
import com.cynetia.rtbcore.model.ortb.OrtbSourceExt
import com.cynetia.rtbcore.model.ortb.OrtbUser
import com.cynetia.rtbcore.model.ortb.OrtbVideo
import com.cynetia.rtbcore.privacy.PrivacyDecision
import com.cynetia.rtbcore.privacy.PrivacyGate
import com.cynetia.rtbcore.provider.AdvertisingIdentityProvider
import com.cynetia.rtbcore.provider.AppInfoProvider
import com.cynetia.rtbcore.provider.AppInfoSnapshot
import com.cynetia.rtbcore.provider.ConnectionInfoProvider
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoProvider
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.PrivacyProvider
import com.cynetia.rtbcore.provider.PrivacySnapshot
import com.cynetia.rtbcore.provider.RequestExtrasProvider
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.RequestIdProvider
import com.cynetia.rtbcore.provider.ScreenInfoProvider
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigProvider
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.UserAgentProvider
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequest
import com.cynetia.rtbcore.request.DaroAdRequestBuildError
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestBuilder
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroMediationContext
import com.cynetia.rtbcore.request.DaroPlacementSpec
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.request.DaroVideoPlacement
import com.cynetia.rtbcore.request.DaroWireAdRequest
import com.cynetia.rtbcore.request.DaroWireBodyEncoding
import com.cynetia.rtbcore.serialize.DaroTransportImpOverlay
import com.cynetia.rtbcore.serialize.DaroTransportOverlay
import com.cynetia.rtbcore.serialize.DaroTransportOverlaySerializer
import com.cynetia.rtbcore.serialize.NativeRequestSerializer
import droom.daro.sdk.bid.json.StringFieldAppender

/** OpenRTB API framework codes advertised for full-screen creatives. */
private val FULLSCREEN_API_FRAMEWORKS: List<Int> = listOf(3, 5, 6, 7)

/** OpenRTB companion type codes accepted for full-screen creatives. */
private val FULLSCREEN_COMPANION_TYPES: List<Int> = listOf(1, 2)

/** Default video MIME types for full-screen video. */
private val DEFAULT_FULLSCREEN_VIDEO_MIMES: List<String> = listOf("video/mp4")

/** Default OpenRTB video protocol codes for full-screen video. */
private val DEFAULT_FULLSCREEN_VIDEO_PROTOCOLS: List<Int> = listOf(2, 3, 4, 5, 6, 7)

/**
 * Stateless apart from the injected providers, so one instance can serve many build calls; each
 * call takes fresh snapshots and a new request id.
 */
class DefaultDaroAdRequestBuilder(
    private val sdkConfigProvider: SdkConfigProvider,
    private val appInfoProvider: AppInfoProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val userAgentProvider: UserAgentProvider,
    private val advertisingIdentityProvider: AdvertisingIdentityProvider,
    private val connectionInfoProvider: ConnectionInfoProvider,
    private val screenInfoProvider: ScreenInfoProvider,
    private val privacyProvider: PrivacyProvider,
    private val requestExtrasProvider: RequestExtrasProvider,
    private val requestIdProvider: RequestIdProvider,
) : DaroAdRequestBuilder {
    private fun validateInput(input: DaroAdRequestInput): DaroAdRequestBuildError? {
        // Only ASCII whitespace is trimmed, so an id made only of spaces, tabs or line breaks is
        // rejected, while other Unicode spaces count as content.
        if (input.adUnitId.trim(' ', '\t', '\n', '\r', '\u000B', '\u000C').isEmpty()) {
            return DaroAdRequestBuildError.INVALID_AD_UNIT_ID
        }

        when (input.format) {
            DaroAdFormat.NATIVE -> {
                // The placement variant must match the format; a Native format with a Banner
                // placement fails here as a missing spec rather than an invalid one.
                if (input.placement !is DaroPlacementSpec.Native) {
                    return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                }
                // A nativeSpec that is null, or whose JSON cannot be built, both give the same
                // error.
                if (input.nativeSpec?.let(NativeRequestSerializer::buildJson) == null) {
                    return DaroAdRequestBuildError.INVALID_NATIVE_SPEC
                }
            }

            DaroAdFormat.BANNER -> {
                // A placement of the wrong variant casts to null and returns
                // MISSING_PLACEMENT_SPEC; a right variant with a zero or negative width or height
                // returns INVALID_PLACEMENT_SPEC.
                val placement = input.placement as? DaroPlacementSpec.Banner
                    ?: return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                if (!placement.size.isLogicalSizePositive()) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
            }

            DaroAdFormat.INTERSTITIAL -> {
                val placement = input.placement as? DaroPlacementSpec.Interstitial
                    ?: return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                if (!placement.size.isLogicalSizePositive()) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
                // Full-screen formats also check the optional video spec; a returned error ends
                // validation at once.
                validateVideoSpecInput(input)?.let { return it }
            }

            DaroAdFormat.REWARDED -> {
                val placement = input.placement as? DaroPlacementSpec.Rewarded
                    ?: return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                if (!placement.size.isLogicalSizePositive()) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
                validateVideoSpecInput(input)?.let { return it }
            }
        }

        return null
    }

    // Runs only after the screen snapshot exists, because sizes given in dips or points can round
    // to zero pixels on a low-density screen even when their logical size is positive.
    private fun validateNormalized(
        input: DaroAdRequestInput,
        screen: ScreenInfoSnapshot,
    ): DaroAdRequestBuildError? {
        when (input.format) {
            DaroAdFormat.NATIVE -> Unit

            DaroAdFormat.BANNER -> {
                val placement = input.placement as? DaroPlacementSpec.Banner
                // A null placement is skipped here because validateInput has already rejected that
                // case before this runs.
                if (placement != null && !placement.size.isNormalizedSizePositive(screen)) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
            }

            DaroAdFormat.INTERSTITIAL,
            DaroAdFormat.REWARDED,
            -> {
                val placementSize = placementSize(input.placement)
                if (placementSize != null && !placementSize.isNormalizedSizePositive(screen)) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
                // For full-screen formats the result of the video check is returned directly, so
                // no further checks run after it.
                return validateVideoSpecNormalized(input, screen)
            }
        }
        return null
    }

    private fun validateVideoSpecInput(input: DaroAdRequestInput): DaroAdRequestBuildError? {
        // A missing video spec is valid; assembleVideo then falls back to screen size and default
        // mimes and protocols.
        val spec = input.videoSpec ?: return null
        if (spec.width <= 0 || spec.height <= 0) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        if (spec.mimes.isEmpty() || spec.protocols.isEmpty()) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        val expectedRewarded = input.format == DaroAdFormat.REWARDED
        // The rewarded flag must match the format exactly: true only for REWARDED, false for
        // INTERSTITIAL.
        if (spec.rewarded != expectedRewarded) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        val expectedPlacement = if (expectedRewarded) {
            DaroVideoPlacement.REWARDED
        } else {
            DaroVideoPlacement.INTERSTITIAL
        }
        if (spec.placement != expectedPlacement) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        return null
    }

    // The video spec width and height carry no unit of their own, so they are read in the
    // placement's unit, or as pixels when there is none. For example, a 1-pixel-wide spec on a
    // density 3.0 screen gives 1 / 3.0 = 0.33, which rounds half up to 0 and is rejected.
    private fun validateVideoSpecNormalized(
        input: DaroAdRequestInput,
        screen: ScreenInfoSnapshot,
    ): DaroAdRequestBuildError? {
        val spec = input.videoSpec ?: return null
        val unit = placementSize(input.placement)?.unit ?: DaroSizeUnit.PIXEL
        val size = DaroAdSize(width = spec.width, height = spec.height, unit = unit)
        // A pixel size on a screen with non-finite or non-positive density normalizes to (0, 0),
        // so it also fails here.
        val (width, height) = normalizeSizeToDips(size, screen)
        if (width <= 0 || height <= 0) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        return null
    }

    private fun DaroAdSize.isLogicalSizePositive(): Boolean =
        width > 0 && height > 0

    // Checks the size after converting it to device pixels. For example, 1 dip at density 0.4
    // gives floor(0.4 + 0.5) = 0 pixels and fails, although its logical size is positive.
    private fun DaroAdSize.isNormalizedSizePositive(screen: ScreenInfoSnapshot): Boolean {
        val (normalizedWidth, normalizedHeight) = normalizeSizeToPixels(this, screen)
        return normalizedWidth > 0 && normalizedHeight > 0
    }

    // Native placements carry no size, so callers treat null as "use pixels" or "skip the check".
    private fun placementSize(placement: DaroPlacementSpec): DaroAdSize? = when (placement) {
        is DaroPlacementSpec.Banner -> placement.size
        is DaroPlacementSpec.Interstitial -> placement.size
        is DaroPlacementSpec.Rewarded -> placement.size
        is DaroPlacementSpec.Native -> null
    }

    @Suppress("LongParameterList")
    private fun assemble(
        input: DaroAdRequestInput,
        sdkConfig: SdkConfigSnapshot,
        appInfo: AppInfoSnapshot,
        deviceInfo: DeviceInfoSnapshot,
        userAgent: UserAgentSnapshot,
        connection: ConnectionInfoSnapshot,
        screen: ScreenInfoSnapshot,
        privacy: PrivacySnapshot,
        extras: RequestExtrasSnapshot,
        privacyDecision: PrivacyDecision,
    ): OrtbRequest {
        // One id serves as both the request id and the source transaction id, so the two always
        // match within a request.
        val requestId = requestIdProvider.newRequestId()
        return OrtbRequest(
            id = requestId,
            test = if (input.options.testMode) 1 else 0,
            tmax = input.options.timeoutMs,
            app = assembleApp(appInfo),
            device = assembleDevice(
                input = input,
                deviceInfo = deviceInfo,
                userAgent = userAgent,
                connection = connection,
                screen = screen,
                privacy = privacy,
                privacyDecision = privacyDecision,
            ),
            regs = assembleRegs(privacy),
            user = assembleUser(privacy),
            source = assembleSource(requestId, sdkConfig),
            imp = listOf(
                assembleImp(
                    input = input,
                    sdkConfig = sdkConfig,
                    screen = screen,
                    extras = extras,
                ),
            ),
        )
    }

    private fun assembleSource(
        requestId: String,
        sdkConfig: SdkConfigSnapshot,
    ): OrtbSource {
        // The source extension is kept only when toJsonOrNull on it gives a non-null result;
        // otherwise source carries the transaction id alone.
        val sourceExt = OrtbSourceExt(
            omidpn = sdkConfig.ext["omidpn"].stringOrNull(),
            omidpv = sdkConfig.ext["omidpv"].stringOrNull(),
        ).takeIf { it.toJsonOrNull() != null }

        return OrtbSource(
            tid = requestId,
            ext = sourceExt,
        )
    }

    // Only a JSON string with at least one character is used; a missing key, a non-string value or
    // an empty string all give null.
    private fun JsonValue?.stringOrNull(): String? = (this as? JsonValue.JsonString)
        ?.value
        ?.takeIf(String::isNotEmpty)

    // The app id is always sent as null; only bundle, version and name come from the snapshot.
    private fun assembleApp(appInfo: AppInfoSnapshot): OrtbApp = OrtbApp(
        id = null,
        bundle = appInfo.bundle,
        ver = appInfo.version,
        name = appInfo.name,
    )

    @Suppress("LongParameterList")
    private fun assembleDevice(
        input: DaroAdRequestInput,
        deviceInfo: DeviceInfoSnapshot,
        userAgent: UserAgentSnapshot,
        connection: ConnectionInfoSnapshot,
        screen: ScreenInfoSnapshot,
        privacy: PrivacySnapshot,
        privacyDecision: PrivacyDecision,
    ): OrtbDevice = OrtbDevice(
        ua = userAgent.ua,
        ifa = privacyDecision.ifa,
        dnt = privacyDecision.dnt,
        lmt = privacyDecision.lmt,
        devicetype = deviceInfo.deviceType.ortbValue,
        make = deviceInfo.make,
        model = deviceInfo.model,
        os = deviceInfo.os,
        osv = deviceInfo.osv,
        hwv = deviceInfo.hwv,
        language = deviceInfo.language,
        w = screen.widthPx,
        h = screen.heightPx,
        pxratio = screen.density,
        ppi = screen.ppi,
        connectiontype = connection.connectionType,
        carrier = connection.carrier,
        geo = assembleGeo(
            input = input,
            privacy = privacy,
        ),
    )

    // Location needs two permissions, the request option and the privacy snapshot, plus a geo
    // value. Any null, NaN, infinite or out-of-range latitude or longitude drops the whole geo
    // object rather than sending half a coordinate.
    private fun assembleGeo(
        input: DaroAdRequestInput,
        privacy: PrivacySnapshot,
    ): OrtbGeo? {
        if (!input.options.allowLocation) return null
        if (!privacy.allowsLocation) return null
        val geo = privacy.geo ?: return null
        val lat = geo.lat?.takeIf { it.isFinite() && it >= -90.0 && it <= 90.0 }
            ?: return null
        val lon = geo.lon?.takeIf { it.isFinite() && it >= -180.0 && it <= 180.0 }
            ?: return null

        return OrtbGeo(
            lat = lat,
            lon = lon,
            accuracy = geo.accuracy.normalizedAccuracy(),
        )
    }

    // A null, zero or negative accuracy becomes the default; for example, an accuracy of -5
    // becomes 1000 metres.
    private fun Int?.normalizedAccuracy(): Int =
        this?.takeIf { it > 0 } ?: DEFAULT_UNKNOWN_GEO_ACCURACY_METERS

    // Booleans map to 1 or 0 and unknown values stay null. When every field is null the whole regs
    // object is left out.
    private fun assembleRegs(privacy: PrivacySnapshot): OrtbRegs? {
        val regs = OrtbRegs(
            coppa = privacy.coppa?.let { if (it) 1 else 0 },
            gdpr = privacy.gdprApplies?.let { if (it) 1 else 0 },
            usPrivacy = privacy.usPrivacy,
            gpp = privacy.gpp,
            gppSid = privacy.gppSid,
        )
        return regs.takeIf {
            it.coppa != null ||
                it.gdpr != null ||
                it.usPrivacy != null ||
                it.gpp != null ||
                it.gppSid != null
        }
    }

    // User is present only when a TCF consent string exists; the other user fields are not filled
    // here.
    private fun assembleUser(privacy: PrivacySnapshot): OrtbUser? = privacy.tcfConsent
        ?.let(::OrtbUser)

    private fun assembleImp(
        input: DaroAdRequestInput,
        sdkConfig: SdkConfigSnapshot,
        screen: ScreenInfoSnapshot,
        extras: RequestExtrasSnapshot,
    ): OrtbImp {
        // Interstitial and rewarded share the full-screen path: a video object, instl = 1, and no
        // banner.
        val isFullscreen = input.format == DaroAdFormat.INTERSTITIAL ||
            input.format == DaroAdFormat.REWARDED

        // The impression id is the fixed value "1", since each request holds exactly one
        // impression.
        return OrtbImp(
            id = "1",
            native = if (input.format == DaroAdFormat.NATIVE) {
                // If the serializer returns null for the spec, native stays null while the format
                // is still NATIVE.
                input.nativeSpec?.let { nativeSpec ->
                    NativeRequestSerializer.serialize(nativeSpec)?.let { request ->
                        OrtbNative(
                            request = request,
                            ver = nativeSpec.version,
                            api = listOf(7),
                        )
                    }
                }
            } else {
                // For non-native formats the native object is always null.
                null
            },
            banner = if (input.format == DaroAdFormat.BANNER) {
                (input.placement as? DaroPlacementSpec.Banner)?.let { banner ->
                    OrtbBanner(
                        w = normalizeSizeToPixels(banner.size, screen).first,
                        h = normalizeSizeToPixels(banner.size, screen).second,
                        format = listOf(
                            OrtbFormat(
                                w = normalizeSizeToPixels(banner.size, screen).first,
                                h = normalizeSizeToPixels(banner.size, screen).second,
                            ),
                        ),
                        pos = banner.position.ortbValue,
                        topframe = 1,
                        api = listOf(5, 7),
                    )
                }
            } else {
                // Banner width and height, and the single format entry, all use the same pixel
                // conversion of the placement size.
                null
            },
            video = if (isFullscreen) {
                // Full-screen video is sized in dips, while the banner above is sized in pixels.
                assembleVideo(
                    input = input,
                    screen = screen,
                )
            } else {
                // Banner and native impressions carry no video object.
                null
            },
            instl = if (isFullscreen) 1 else 0,
            rwdd = if (input.format == DaroAdFormat.REWARDED) 1 else null,
            secure = 1,
            displaymanager = sdkConfig.sdkName,
            displaymanagerver = sdkConfig.sdkVersion,
            ext = assembleImpExt(
                mediation = input.mediation,
                extras = extras,
            ),
        )
    }

    // Mimes and protocols come from the video spec when present, otherwise from the defaults; the
    // remaining video fields are fixed values shared by interstitial and rewarded.
    private fun assembleVideo(
        input: DaroAdRequestInput,
        screen: ScreenInfoSnapshot,
    ): OrtbVideo {
        val spec = input.videoSpec
        val mediaSize = fullscreenMediaSize(input, screen)
        return OrtbVideo(
            w = mediaSize.first,
            h = mediaSize.second,
            mimes = spec?.mimes ?: DEFAULT_FULLSCREEN_VIDEO_MIMES,
            protocols = spec?.protocols ?: DEFAULT_FULLSCREEN_VIDEO_PROTOCOLS,
            placement = 1,
            linearity = 1,
            playbackMethod = 5,
            api = FULLSCREEN_API_FRAMEWORKS,
            companiontype = FULLSCREEN_COMPANION_TYPES,
            startDelay = 5,
            pos = 3,
            plcmt = 7,
        )
    }

    // With no video spec the screen's pixel size is converted to dips. For example, 1080x2400 at
    // density 2.75 gives 392.7 and 872.7, which round half up to 393x873.
    private fun fullscreenMediaSize(
        input: DaroAdRequestInput,
        screen: ScreenInfoSnapshot,
    ): Pair<Int, Int> {
        val spec = input.videoSpec
        val size = if (spec == null) {
            DaroAdSize(
                width = screen.widthPx,
                height = screen.heightPx,
                unit = DaroSizeUnit.PIXEL,
            )
        } else {
            // The spec reuses the placement's unit, matching the check in
            // validateVideoSpecNormalized, so a size that passed validation converts the same way
            // here.
            val unit = placementSize(input.placement)?.unit ?: DaroSizeUnit.PIXEL
            DaroAdSize(
                width = spec.width,
                height = spec.height,
                unit = unit,
            )
        }
        return normalizeSizeToDips(size, screen)
    }

    // Carries identifiers that are not in the OpenRTB object. Its single impression entry holds
    // the ad unit id and lines up with the single impression in the request.
    private fun assembleTransportOverlay(
        input: DaroAdRequestInput,
        sdkConfig: SdkConfigSnapshot,
        appInfo: AppInfoSnapshot,
        deviceInfo: DeviceInfoSnapshot,
    ): DaroTransportOverlay = DaroTransportOverlay(
        appKey = sdkConfig.appKey,
        appBuildNumber = appInfo.buildNumber,
        sdkName = sdkConfig.sdkName,
        sdkVersion = sdkConfig.sdkVersion,
        deviceId = deviceInfo.deviceId,
        idfv = deviceInfo.idfv,
        impressions = listOf(
            DaroTransportImpOverlay(
                adUnitId = input.adUnitId,
            ),
        ),
    )

    // Builds the impression extension under a "daro" key, with mediation first and then extras.
    // When neither is present the extension is null rather than an empty object.
    private fun assembleImpExt(
        mediation: DaroMediationContext?,
        extras: RequestExtrasSnapshot,
    ): OrtbImpExt? {
        val fields = mutableListOf<Pair<String, JsonValue>>()

        val mediationObject = mediation?.let { mediationJson(it) }
        if (mediationObject != null) {
            fields += "mediation" to mediationObject
        }

        // Extras are added only when their values are not empty, so an empty extras snapshot adds
        // no key.
        if (!extras.values.isEmpty) {
            fields += "extras" to extras.values.toJsonObject()
        }

        return if (fields.isEmpty()) {
            null
        } else {
            OrtbImpExt(
                daro = JsonValue.JsonObject(fields),
            )
        }
    }

    // Fields are appended in the order platform, adapterVersion, networkName, each through
    // StringFieldAppender. If none is appended the result is null, and assembleImpExt then leaves
    // out the mediation key.
    private fun mediationJson(mediation: DaroMediationContext): JsonValue? {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        mediation.platform?.let { StringFieldAppender.addStringField(it, "platform", fields) }
        mediation.adapterVersion?.let { StringFieldAppender.addStringField(it, "adapterVersion", fields) }
        mediation.networkName?.let { StringFieldAppender.addStringField(it, "networkName", fields) }
        return fields.takeIf { it.isNotEmpty() }?.let(JsonValue::JsonObject)
    }

    // The order matters. Raw input is checked before any provider is called, so bad input never
    // triggers snapshots. Sizes are rechecked once the screen snapshot exists. The privacy
    // decision comes before assembly because the device object depends on it.
    override suspend fun build(input: DaroAdRequestInput): DaroAdRequestBuildResult {
        validateInput(input)?.let { error ->
            return DaroAdRequestBuildResult.Failure(error)
        }

        // Each provider is read exactly once per build, so every part of the request sees the same
        // snapshot values.
        val sdkConfig = sdkConfigProvider.snapshot()
        val appInfo = appInfoProvider.snapshot()
        val deviceInfo = deviceInfoProvider.snapshot()
        val userAgent = userAgentProvider.snapshot()
        val advertisingIdentity = advertisingIdentityProvider.snapshot()
        val connection = connectionInfoProvider.snapshot()
        val screen = screenInfoProvider.snapshot()
        val privacy = privacyProvider.snapshot()
        val extras = requestExtrasProvider.snapshot()
        // This check needs the screen snapshot, so it can fail only after all providers have
        // already been read.
        validateNormalized(input, screen)?.let { error ->
            return DaroAdRequestBuildResult.Failure(error)
        }
        val privacyDecision = PrivacyGate.evaluate(
            allowAdvertisingId = input.options.allowAdvertisingId,
            privacy = privacy,
            identity = advertisingIdentity,
        )

        val ortbRequest = assemble(
            input = input,
            sdkConfig = sdkConfig,
            appInfo = appInfo,
            deviceInfo = deviceInfo,
            userAgent = userAgent,
            connection = connection,
            screen = screen,
            privacy = privacy,
            extras = extras,
            privacyDecision = privacyDecision,
        )
        val overlay = assembleTransportOverlay(
            input = input,
            sdkConfig = sdkConfig,
            appInfo = appInfo,
            deviceInfo = deviceInfo,
        )

        // The canonical request and the wire body come from the same OrtbRequest, so their ids and
        // impressions agree.
        return DaroAdRequestBuildResult.Success(
            DaroAdRequest(
                canonical = ortbRequest,
                wire = DaroWireAdRequest(
                    bodyEncoding = DaroWireBodyEncoding.DARO_TRANSPORT_OVERLAY_JSON,
                    body = DaroTransportOverlaySerializer.serialize(ortbRequest, overlay),
                ),
            ),
        )
    }

    private companion object {
        /**
         * Accuracy in metres sent when the privacy snapshot gives none or a non-positive value.
         */
        const val DEFAULT_UNKNOWN_GEO_ACCURACY_METERS = 1_000
    }
}
