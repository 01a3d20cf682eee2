/*
 * Checks the request builder end to end: each test builds a request from fixed provider snapshots
 * and asserts on both the canonical encoding and the wire body, which must agree on the OpenRTB
 * fields. Env assembles a builder from stubbed providers whose privacy, identity and screen can be
 * overridden per case, and its request method parses both encodings into JSON trees. The at, str
 * and list helpers read those trees by dotted paths such as imp.0.banner.w, so every value is
 * compared as text. Failing inputs go through build instead and are compared with the expected
 * Failure.
 */
package com.cynetia.rtbcore.builder

import com.cynetia.rtbcore.json.JsonEncoder
import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.makeDefaultDaroAdRequestBuilder
import com.cynetia.rtbcore.makeUuidRequestIdProvider
import com.cynetia.rtbcore.provider.AdvertisingIdentityProvider
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.AppInfoProvider
import com.cynetia.rtbcore.provider.AppInfoSnapshot
import com.cynetia.rtbcore.provider.ConnectionInfoProvider
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DaroDeviceType
import com.cynetia.rtbcore.provider.DeviceInfoProvider
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.GeoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigProvider
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.UserAgentProvider
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequestBuildError
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroBannerPosition
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec
import com.cynetia.rtbcore.request.DaroPlacementSpec
import com.cynetia.rtbcore.request.DaroRequestOptions
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.request.DaroVideoPlacement
import com.cynetia.rtbcore.request.DaroVideoRequestSpec
import com.cynetia.rtbcore.serialize.DaroTransportOverlay
import com.cynetia.rtbcore.serialize.DaroTransportOverlaySerializer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DaroAdRequestBuilderTest {

    // ---- one test per format ----------------------------------------------------------------

    @Test
    fun bannerRequestCarriesBannerImpInDevicePixels() {
        // With the default screen density 2.625, 320 x 50 dp becomes 840 x 131.25 px, written as
        // 840 x 131.
        val input = DaroAdRequestInput.banner(
            "unit-banner", DaroAdSize(320, 50, DaroSizeUnit.DENSITY_INDEPENDENT), DaroBannerPosition.ABOVE_THE_FOLD,
        )
        val (canonical, wire) = Env().request(input)

        // Both encodings must carry the same OpenRTB fields; a banner impression has no video,
        // native or rewarded part and is not interstitial.
        for (json in listOf(canonical, wire)) {
            assertEquals("840", json.str("imp.0.banner.w"))
            assertEquals("131", json.str("imp.0.banner.h"))
            assertEquals("840", json.str("imp.0.banner.format.0.w"))
            assertEquals("131", json.str("imp.0.banner.format.0.h"))
            assertEquals("1", json.str("imp.0.banner.pos"))
            assertEquals("0", json.str("imp.0.instl"))
            assertNull(json.at("imp.0.video"))
            assertNull(json.at("imp.0.native"))
            assertNull(json.at("imp.0.rwdd"))
            // The transaction id must equal the request id in this builder's output.
            assertEquals(json.str("id"), json.str("source.tid"))
        }
        // The id must be a lower-case UUID string, and both encodings must share it.
        assertTrue(canonical.str("id")!!.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
        assertEquals(canonical.str("id"), wire.str("id"))
        // Only the wire body carries the app key, SDK name and ad unit id.
        assertEquals("app-key", wire.str("appKey"))
        assertEquals("unit-banner", wire.str("imp.0.adUnitId"))
        assertEquals("daro", wire.str("sdk.sdkName"))
    }

    @Test
    fun nativeRequestCarriesSerializedAssetRequest() {
        // Assets 1 and 2 are required; asset 3 leaves required at its default and is expected as
        // 0.
        val spec = DaroNativeRequestSpec(
            assets = listOf(
                DaroNativeAssetSpec(1, required = true, kind = DaroNativeAssetKind.TITLE, params = mapOf("len" to JsonValue.JsonInt(25))),
                DaroNativeAssetSpec(2, required = true, kind = DaroNativeAssetKind.IMG, params = mapOf("wmin" to JsonValue.JsonInt(100))),
                DaroNativeAssetSpec(3, kind = DaroNativeAssetKind.DATA, params = emptyMap()),
            ),
        )
        val (canonical, wire) = Env().request(DaroAdRequestInput.native("unit-native", spec))

        for (json in listOf(canonical, wire)) {
            assertEquals("1.2", json.str("imp.0.native.ver"))
            assertEquals("0", json.str("imp.0.instl"))
            assertNull(json.at("imp.0.banner"))
            assertNull(json.at("imp.0.video"))
            // The native request is a JSON string inside the impression, so it is parsed a second
            // time.
            val nativeRequest = Json.parseToJsonElement(json.str("imp.0.native.request")!!)
            assertEquals("1.2", nativeRequest.str("ver"))
            assertEquals(listOf("1", "2", "3"), (nativeRequest.at("assets") as JsonArray).map { it.str("id") })
            assertEquals(listOf("1", "1", "0"), (nativeRequest.at("assets") as JsonArray).map { it.str("required") })
            assertEquals("25", nativeRequest.str("assets.0.title.len"))
            assertEquals("100", nativeRequest.str("assets.1.img.wmin"))
            // img.type and data.type appear although the specs did not give them, so the builder
            // fills them in from the asset kind.
            assertEquals("3", nativeRequest.str("assets.1.img.type"))
            assertEquals("2", nativeRequest.str("assets.2.data.type"))
        }
        assertEquals("unit-native", wire.str("imp.0.adUnitId"))
    }

    @Test
    fun interstitialRequestCarriesVideoFromItsSpec() {
        // The 1080 x 2400 pixels go out in dp: 1080 / 2.625 = 411.4 and 2400 / 2.625 = 914.3,
        // which become 411 x 914.
        val spec = DaroVideoRequestSpec(
            1080, 2400, DaroVideoPlacement.INTERSTITIAL, rewarded = false,
            mimes = listOf("video/mp4", "video/webm"), protocols = listOf(2, 3),
        )
        val input = DaroAdRequestInput.interstitial("unit-inter", DaroAdSize(1080, 2400, DaroSizeUnit.PIXEL), spec)
        val (canonical, wire) = Env().request(input)

        for (json in listOf(canonical, wire)) {
            assertEquals("1", json.str("imp.0.instl"))
            assertNull(json.at("imp.0.rwdd"))
            assertNull(json.at("imp.0.banner"))
            assertEquals("411", json.str("imp.0.video.w"))
            assertEquals("914", json.str("imp.0.video.h"))
            assertEquals(listOf("video/mp4", "video/webm"), json.list("imp.0.video.mimes"))
            assertEquals(listOf("2", "3"), json.list("imp.0.video.protocols"))
            // linearity 1 is written although the spec did not set it.
            assertEquals("1", json.str("imp.0.video.linearity"))
        }
        assertEquals("unit-inter", wire.str("imp.0.adUnitId"))
    }

    @Test
    fun rewardedRequestWithoutVideoSpecUsesScreenAndDefaults() {
        // Without a video spec the video is still sized 411 x 914 dp, the same conversion as the
        // interstitial, and mimes and protocols fall back to defaults.
        val input = DaroAdRequestInput.rewarded("unit-rewarded", DaroAdSize(1080, 2400, DaroSizeUnit.PIXEL))
        val (canonical, wire) = Env().request(input)

        for (json in listOf(canonical, wire)) {
            assertEquals("1", json.str("imp.0.rwdd"))
            assertEquals("1", json.str("imp.0.instl"))
            assertEquals("411", json.str("imp.0.video.w"))
            assertEquals("914", json.str("imp.0.video.h"))
            assertEquals(listOf("video/mp4"), json.list("imp.0.video.mimes"))
            assertEquals(listOf("2", "3", "4", "5", "6", "7"), json.list("imp.0.video.protocols"))
        }
        assertEquals("unit-rewarded", wire.str("imp.0.adUnitId"))
    }

    @Test
    fun placementTagIdIsWrittenByBothEncodings() {
        // tagid is set on the canonical model after the build, so both encodings must read it from
        // that model when they encode.
        val request = (Env().build(BANNER) as DaroAdRequestBuildResult.Success).request
        request.canonical.imp[0].tagid = "placement-7"
        // An overlay with no impressions is enough for the transport serializer here.
        val overlay = DaroTransportOverlay(appKey = "app-key", sdkName = "daro", sdkVersion = "1.0.0", impressions = emptyList())

        for (json in listOf(request.canonicalJson, DaroTransportOverlaySerializer.serialize(request.canonical, overlay))) {
            assertEquals("placement-7", Json.parseToJsonElement(JsonEncoder.encode(json)).str("imp.0.tagid"))
        }
    }

    // ---- privacy ----------------------------------------------------------------------------

    @Test
    fun privacySnapshotDecidesAdvertisingIdAndRegsCarrySignals() {
        // The snapshot's allowsAdvertisingId is the consent flag a provider derives; a child or a
        // GDPR user without consent arrives with it false.
        val child = PrivacySnapshot(allowsAdvertisingId = false, allowsLocation = false, coppa = true)
        // allowsAdvertisingId false must drop the ifa and set lmt, whatever the reason behind it.
        val gdprNoConsent = PrivacySnapshot(allowsAdvertisingId = false, allowsLocation = false, gdprApplies = true)
        val consentingAdult = PrivacySnapshot(
            allowsAdvertisingId = true, allowsLocation = false,
            coppa = false, gdprApplies = true, usPrivacy = "1YNN", tcfConsent = "TCF-STRING",
        )

        // The child case sets no gdprApplies, so regs carries coppa but no gdpr flag.
        for (json in Env(privacy = child).request(BANNER).both) {
            assertNull(json.at("device.ifa"))
            assertEquals("1", json.str("device.lmt"))
            assertEquals("1", json.str("regs.coppa"))
            assertNull(json.at("regs.gdpr"))
        }
        // GDPR applies but no TCF string is given, so no user.consent may be written.
        for (json in Env(privacy = gdprNoConsent).request(BANNER).both) {
            assertNull(json.at("device.ifa"))
            assertEquals("1", json.str("device.lmt"))
            assertEquals("1", json.str("regs.gdpr"))
            assertNull(json.at("user.consent"))
        }
        // Consent lets the ifa through with lmt 0, and each privacy field of the snapshot is
        // copied into regs or user.
        for (json in Env(privacy = consentingAdult).request(BANNER).both) {
            assertEquals(IFA, json.str("device.ifa"))
            assertEquals("0", json.str("device.lmt"))
            assertEquals("0", json.str("regs.coppa"))
            assertEquals("1", json.str("regs.gdpr"))
            assertEquals("1YNN", json.str("regs.us_privacy"))
            assertEquals("TCF-STRING", json.str("user.consent"))
        }
        // No signal at all: no regs object rather than an empty one.
        for (json in Env().request(BANNER).both) assertNull(json.at("regs"))
    }

    @Test
    fun advertisingIdNeedsTheRequestOptionAndAUsableIdentity() {
        // Each case withholds the id by a different route: the request option, an identity marked
        // unavailable, or an empty ifa; all three must give no ifa and lmt 1.
        val optedOut = BANNER.copy(options = DaroRequestOptions(allowAdvertisingId = false))
        val unavailable = AdvertisingIdentitySnapshot(ifa = IFA, limitedAdTracking = false, available = false)
        val empty = AdvertisingIdentitySnapshot(ifa = "", limitedAdTracking = false, available = true)
        val cases = listOf(
            Env().request(optedOut),
            Env(identity = unavailable).request(BANNER),
            Env(identity = empty).request(BANNER),
        )
        for (json in cases.flatMap { it.both }) {
            assertNull(json.at("device.ifa"))
            assertEquals("1", json.str("device.lmt"))
        }

        // Limited ad tracking keeps the id but flags lmt; the DNT signal becomes dnt.
        val limited = AdvertisingIdentitySnapshot(ifa = IFA, limitedAdTracking = true, available = true)
        val dnt = PrivacySnapshot(allowsAdvertisingId = true, allowsLocation = false, doNotTrack = true)
        for (json in Env(identity = limited, privacy = dnt).request(BANNER).both) {
            assertEquals(IFA, json.str("device.ifa"))
            assertEquals("1", json.str("device.lmt"))
            assertEquals("1", json.str("device.dnt"))
        }
    }

    @Test
    fun locationGoesOutOnlyWhenAllowedAndInRange() {
        // accuracy 1000 is expected although the snapshot gives none.
        val located = PrivacySnapshot(allowsAdvertisingId = true, allowsLocation = true, geo = GeoSnapshot(lat = 37.5, lon = 127.0))
        for (json in Env(privacy = located).request(BANNER).both) {
            assertEquals("37.5", json.str("device.geo.lat"))
            assertEquals("127.0", json.str("device.geo.lon"))
            assertEquals("1000", json.str("device.geo.accuracy"))
        }

        // The geo is withheld when the request option forbids it, when the snapshot forbids it, or
        // when lat 91 lies outside -90..90.
        val withheld = listOf(
            Env(privacy = located).request(BANNER.copy(options = DaroRequestOptions(allowLocation = false))),
            Env(privacy = located.copy(allowsLocation = false)).request(BANNER),
            Env(privacy = located.copy(geo = GeoSnapshot(lat = 91.0, lon = 127.0))).request(BANNER),
        )
        for (json in withheld.flatMap { it.both }) assertNull(json.at("device.geo"))
    }

    // ---- input checks -----------------------------------------------------------------------

    @Test
    fun invalidInputFailsWithItsError() {
        // Each case pairs an Env and an input with its error; Env() to input to error nests as
        // ((Env, input), error), which the loop below unpacks.
        val size = DaroAdSize(320, 480, DaroSizeUnit.DENSITY_INDEPENDENT)
        // At density 0.25 a 1 dp side is 0.25 px, which becomes 0.
        val lowDensity = Env(screen = ScreenInfoSnapshot(300, 500, 0.25, 0.25))
        val cases = listOf(
            Env() to DaroAdRequestInput.banner(" \t\n", size) to DaroAdRequestBuildError.INVALID_AD_UNIT_ID,
            Env() to DaroAdRequestInput("unit", DaroAdFormat.BANNER, DaroPlacementSpec.Native) to
                DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC,
            Env() to DaroAdRequestInput.banner("unit", DaroAdSize(0, 50, DaroSizeUnit.PIXEL)) to
                DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC,
            // Positive in dp, but zero once converted to pixels on this screen.
            lowDensity to DaroAdRequestInput.banner("unit", DaroAdSize(1, 1, DaroSizeUnit.DENSITY_INDEPENDENT)) to
                DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC,
            Env() to DaroAdRequestInput.native("unit", DaroNativeRequestSpec(assets = emptyList())) to
                DaroAdRequestBuildError.INVALID_NATIVE_SPEC,
            Env() to DaroAdRequestInput.interstitial(
                "unit", size, DaroVideoRequestSpec(320, 480, DaroVideoPlacement.REWARDED, rewarded = true),
            ) to DaroAdRequestBuildError.INVALID_VIDEO_SPEC,
            Env() to DaroAdRequestInput.rewarded(
                "unit", size, DaroVideoRequestSpec(320, 480, DaroVideoPlacement.REWARDED, rewarded = true, mimes = emptyList()),
            ) to DaroAdRequestBuildError.INVALID_VIDEO_SPEC,
            // A 1 x 1 px video rounds to 0 x 0 dp.
            Env() to DaroAdRequestInput.interstitial(
                "unit", DaroAdSize(1080, 2400, DaroSizeUnit.PIXEL),
                DaroVideoRequestSpec(1, 1, DaroVideoPlacement.INTERSTITIAL, rewarded = false),
            ) to DaroAdRequestBuildError.INVALID_VIDEO_SPEC,
        )
        for ((envAndInput, expected) in cases) {
            val (env, input) = envAndInput
            // input.toString() as the message names the failing case; the Failure is compared with
            // equals, so the error must match exactly.
            assertEquals(input.toString(), DaroAdRequestBuildResult.Failure(expected), env.build(input))
        }
    }

    // ---- fixtures ---------------------------------------------------------------------------

    private data class Built(val canonical: JsonElement, val wire: JsonElement) {
        /**
         * Lets each assertion loop run over the canonical and wire trees alike.
         */
        val both get() = listOf(canonical, wire)
    }

    /**
     * Defaults: advertising id allowed and location not; a usable identity without limited
     * tracking; a 1080 x 2400 px screen at density 2.625.
     */
    private class Env(
        privacy: PrivacySnapshot = PrivacySnapshot(allowsAdvertisingId = true, allowsLocation = false),
        identity: AdvertisingIdentitySnapshot = AdvertisingIdentitySnapshot(IFA, limitedAdTracking = false, available = true),
        screen: ScreenInfoSnapshot = ScreenInfoSnapshot(1080, 2400, density = 2.625, pointScale = 2.625, ppi = 420),
    ) {
        /**
         * Every provider returns a fixed snapshot, so only the constructor arguments differ
         * between cases.
         */
        private val builder = makeDefaultDaroAdRequestBuilder(
            sdkConfigProvider = object : SdkConfigProvider {
                override fun snapshot() = SdkConfigSnapshot(appKey = "app-key", sdkName = "daro", sdkVersion = "1.0.0")
            },
            appInfoProvider = object : AppInfoProvider {
                override fun snapshot() = AppInfoSnapshot(name = "App", bundle = "com.example.app", version = "2.0")
            },
            deviceInfoProvider = object : DeviceInfoProvider {
                override fun snapshot() = DeviceInfoSnapshot(
                    os = "android", osv = "14", make = "Google", model = "Pixel",
                    deviceType = DaroDeviceType.PHONE, language = "en",
                )
            },
            userAgentProvider = object : UserAgentProvider {
                override fun snapshot() = UserAgentSnapshot("UA/1.0")
            },
            advertisingIdentityProvider = object : AdvertisingIdentityProvider {
                override fun snapshot() = identity
            },
            connectionInfoProvider = object : ConnectionInfoProvider {
                override fun snapshot() = ConnectionInfoSnapshot(connectionType = 2)
            },
            screenInfoProvider = { screen },
            privacyProvider = { privacy },
            requestExtrasProvider = { RequestExtrasSnapshot(OrderedJsonMap()) },
            requestIdProvider = makeUuidRequestIdProvider(),
        )

        /**
         * builder.build suspends, so runBlocking gives the tests a plain call.
         */
        fun build(input: DaroAdRequestInput): DaroAdRequestBuildResult = runBlocking { builder.build(input) }

        /**
         * Fails the test unless the build succeeded, then parses both encodings into JSON trees:
         * canonicalJson through JsonEncoder, and the wire body as text.
         */
        fun request(input: DaroAdRequestInput): Built {
            val result = build(input)
            assertTrue("expected Success, got $result", result is DaroAdRequestBuildResult.Success)
            val request = (result as DaroAdRequestBuildResult.Success).request
            return Built(
                canonical = Json.parseToJsonElement(JsonEncoder.encode(request.canonicalJson)),
                wire = Json.parseToJsonElement(request.transportBody),
            )
        }
    }

    private companion object {
        const val IFA = "38400000-8cf0-11bd-b23e-10b96e40000d"
        /**
         * A 320 x 50 dp banner with no position, reused by the privacy tests; copy(options = ...)
         * varies its request options.
         */
        val BANNER = DaroAdRequestInput.banner("unit-banner", DaroAdSize(320, 50, DaroSizeUnit.DENSITY_INDEPENDENT))

        /** Follows a dotted path through objects (by key) and arrays (by index). */
        fun JsonElement.at(path: String): JsonElement? = path.split('.').fold(this as JsonElement?) { node, key ->
            when (node) {
                is JsonObject -> node[key]
                is JsonArray -> key.toIntOrNull()?.let(node::getOrNull)
                else -> null
            }
        }

        /**
         * A missing path or a non-primitive node gives null, and numbers come back as their text,
         * e.g. 37.5 as "37.5".
         */
        fun JsonElement.str(path: String): String? = (at(path) as? JsonPrimitive)?.content

        /**
         * Each array element must be a primitive; an object or array inside would throw
         * ClassCastException.
         */
        fun JsonElement.list(path: String): List<String>? = (at(path) as? JsonArray)?.map { (it as JsonPrimitive).content }
    }
}
