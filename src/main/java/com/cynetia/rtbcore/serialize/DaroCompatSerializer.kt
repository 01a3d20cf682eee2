/*
 * Rebuilds an OpenRTB request as a JSON tree under the Daro compatibility field names. serialize
 * is the entry point and calls private builders for the app, the device, each imp and the sdk
 * block, each reading one model object. Optional model fields are left out rather than written as
 * null, so the key set can differ between requests.
 */
package com.cynetia.rtbcore.serialize

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.model.ortb.OrtbApp
import com.cynetia.rtbcore.model.ortb.OrtbBanner
import com.cynetia.rtbcore.model.ortb.OrtbDevice
import com.cynetia.rtbcore.model.ortb.OrtbImp
import com.cynetia.rtbcore.model.ortb.OrtbNative
import com.cynetia.rtbcore.model.ortb.OrtbRequest
import com.cynetia.rtbcore.model.ortb.OrtbVideo

// Maps the OpenRTB request onto the Daro compatibility wire shape, with its own
// field names plus top-level appKey, sdk and test fields.
object DaroCompatSerializer {
    /**
     * The OpenRTB ver field is renamed appVersion, and name is added only when it is non-null.
     */
    private fun appObject(app: OrtbApp): JsonValue = JsonValue.JsonObject(buildList {
        add("bundle" to JsonValue.JsonString(app.bundle))
        add("appVersion" to JsonValue.JsonString(app.ver))
        app.name?.let { add("name" to JsonValue.JsonString(it)) }
    })

    private fun deviceObject(device: OrtbDevice): JsonValue = JsonValue.JsonObject(buildList {
        add("userAgent" to JsonValue.JsonString(device.ua))
        // The advertising id ifa is written as adid, and only when it is present.
        device.ifa?.let { add("adid" to JsonValue.JsonString(it)) }
        add("make" to JsonValue.JsonString(device.make))
        add("model" to JsonValue.JsonString(device.model))
        add("os" to JsonValue.JsonString(device.os))
        add("osv" to JsonValue.JsonString(device.osv))
        add("language" to JsonValue.JsonString(device.language))
        add("connectiontype" to JsonValue.JsonInt(device.connectiontype))
        add("w" to JsonValue.JsonInt(device.w))
        add("h" to JsonValue.JsonInt(device.h))
        add("pxratio" to JsonValue.JsonDouble(device.pxratio))
        add("lmt" to JsonValue.JsonInt(device.lmt))
    })

    /**
     * tagid becomes adUnitId; banner, video and native are each written only when set, so an imp
     * with none of them yields at most adUnitId.
     */
    private fun impObject(imp: OrtbImp): JsonValue = JsonValue.JsonObject(buildList {
        imp.tagid?.let { add("adUnitId" to JsonValue.JsonString(it)) }
        imp.banner?.let { add("banner" to bannerObject(it)) }
        imp.video?.let { add("video" to videoObject(it)) }
        imp.native?.let { add("native" to nativeObject(it)) }
    })
    
    private fun bannerObject(banner: OrtbBanner): JsonValue = JsonValue.JsonObject(listOf(
        "width" to JsonValue.JsonInt(banner.w),
        "height" to JsonValue.JsonInt(banner.h),
    ))

    /**
     * Only w and h are carried over, renamed width and height.
     */
    private fun videoObject(video: OrtbVideo): JsonValue = JsonValue.JsonObject(listOf(
        "width" to JsonValue.JsonInt(video.w),
        "height" to JsonValue.JsonInt(video.h),
    ))

    private fun nativeObject(nativeAd: OrtbNative): JsonValue = JsonValue.JsonObject(listOf(
        "request" to JsonValue.JsonString(nativeAd.request),
    ))

    /**
     * The sdk block is taken from the first imp only; an empty imp list still emits the sdk key,
     * as an empty object.
     */
    private fun sdkObject(imp: OrtbImp?): JsonValue = if (imp == null) {
        JsonValue.JsonObject(emptyList())
    } else {
        JsonValue.JsonObject(listOf(
            "sdkName" to JsonValue.JsonString(imp.displaymanager),
            "sdkVersion" to JsonValue.JsonString(imp.displaymanagerver),
        ))
    }

    fun serialize(request: OrtbRequest): JsonValue = JsonValue.JsonObject(buildList {
        // appKey is the app id and is omitted entirely when that id is null.
        request.app.id?.let { add("appKey" to JsonValue.JsonString(it)) }
        add("app" to appObject(request.app))
        add("device" to deviceObject(request.device))
        add("imp" to JsonValue.JsonArray(request.imp.map(::impObject)))
        add("sdk" to sdkObject(request.imp.firstOrNull()))
        // Any nonzero test value, for example 1 or 2, becomes true; only 0 becomes false.
        add("test" to JsonValue.JsonBool(request.test != 0))
    })
}
