/*
 * Builds one JSON tree from an OpenRTB request plus transport overlay values. serialize is the
 * only entry point: it adds the top-level fields and hands each impression, the app, the device
 * and the SDK block to private builders, and each impression's banner and video to further
 * builders. Overlay values go to fixed places: appKey at top level, adUnitId per impression,
 * buildNumber inside app, deviceId and idfv inside device, and a separate sdk object. regs, user,
 * source, geo, banner format entries and native go through their own toJson. The object holds no
 * state between calls.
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

/**
 * Writes an OpenRTB request together with the transport overlay fields into one JSON object.
 */
object DaroTransportOverlaySerializer {

    fun serialize(
        request: OrtbRequest,
        overlay: DaroTransportOverlay,
    ): JsonValue {
        // Fields are collected as key/value pairs in the order added; optional values are added
        // only when present, so absent ones are left out instead of being written as null.
        val fields = mutableListOf<Pair<String, JsonValue>>()
        fields.add("appKey" to JsonValue.JsonString(overlay.appKey))
        fields.add("id" to JsonValue.JsonString(request.id))
        fields.add("test" to JsonValue.JsonInt(request.test))
        // Impression overlays are matched to impressions by position.
        // Extra impression overlays beyond request.imp are ignored; an impression with no overlay
        // at that index is written without "adUnitId".
        fields.add("imp" to JsonValue.JsonArray(request.imp.mapIndexed { index, imp ->
            impObject(imp, overlay.impressions.getOrNull(index))
        }))
        // appObject and deviceObject take the whole overlay because each pulls its own subset of
        // overlay fields into its nested object.
        fields.add("app" to appObject(request.app, overlay))
        fields.add("device" to deviceObject(request.device, overlay))
        // regs and user are omitted entirely when null, while source has no null check and is
        // always written.
        request.regs?.let { fields.add("regs" to it.toJson()) }
        request.user?.let { fields.add("user" to it.toJson()) }
        fields.add("source" to request.source.toJson())
        // The SDK name and version come only from the overlay, not from the request.
        fields.add("sdk" to sdkObject(overlay))
        return JsonValue.JsonObject(fields)
    }

    private fun impObject(
        imp: OrtbImp,
        impOverlay: DaroTransportImpOverlay?,
    ): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        fields.add("id" to JsonValue.JsonString(imp.id))
        // adUnitId follows id and appears only when an overlay exists at this impression's index;
        // for example, with three impressions and two overlays, the third impression has no
        // adUnitId.
        impOverlay?.let { fields.add("adUnitId" to JsonValue.JsonString(it.adUnitId)) }
        fields.add("secure" to JsonValue.JsonInt(imp.secure))
        fields.add("displaymanager" to JsonValue.JsonString(imp.displaymanager))
        fields.add("displaymanagerver" to JsonValue.JsonString(imp.displaymanagerver))
        fields.add("instl" to JsonValue.JsonInt(imp.instl))
        // tagid, rwdd and each creative block are optional; an impression may carry any
        // combination of banner, video and native, each under its own key.
        imp.tagid?.let { fields.add("tagid" to JsonValue.JsonString(it)) }
        imp.rwdd?.let { fields.add("rwdd" to JsonValue.JsonInt(it)) }
        imp.banner?.let { fields.add("banner" to bannerObject(it)) }
        imp.video?.let { fields.add("video" to videoObject(it)) }
        imp.native?.let { fields.add("native" to nativeObject(it)) }
        return JsonValue.JsonObject(fields)
    }

    private fun appObject(
        app: OrtbApp,
        overlay: DaroTransportOverlay,
    ): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        app.name?.let { fields.add("name" to JsonValue.JsonString(it)) }
        fields.add("bundle" to JsonValue.JsonString(app.bundle))
        fields.add("ver" to JsonValue.JsonString(app.ver))
        // buildNumber is an overlay value placed inside app next to bundle and ver, and it is
        // omitted when appBuildNumber is null.
        overlay.appBuildNumber?.let { fields.add("buildNumber" to JsonValue.JsonString(it)) }
        return JsonValue.JsonObject(fields)
    }

    private fun deviceObject(
        device: OrtbDevice,
        overlay: DaroTransportOverlay,
    ): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        fields.add("ua" to JsonValue.JsonString(device.ua))
        device.ifa?.let { fields.add("ifa" to JsonValue.JsonString(it)) }
        fields.add("dnt" to JsonValue.JsonInt(device.dnt))
        fields.add("lmt" to JsonValue.JsonInt(device.lmt))
        fields.add("w" to JsonValue.JsonInt(device.w))
        fields.add("h" to JsonValue.JsonInt(device.h))
        fields.add("pxratio" to JsonValue.JsonDouble(device.pxratio))
        device.ppi?.let { fields.add("ppi" to JsonValue.JsonInt(it)) }
        fields.add("make" to JsonValue.JsonString(device.make))
        fields.add("model" to JsonValue.JsonString(device.model))
        fields.add("os" to JsonValue.JsonString(device.os))
        fields.add("osv" to JsonValue.JsonString(device.osv))
        fields.add("language" to JsonValue.JsonString(device.language))
        fields.add("devicetype" to JsonValue.JsonInt(device.devicetype))
        fields.add("connectiontype" to JsonValue.JsonInt(device.connectiontype))
        device.carrier?.let { fields.add("carrier" to JsonValue.JsonString(it)) }
        device.geo?.let { fields.add("geo" to it.toJson()) }
        // deviceId and idfv come from the overlay rather than OrtbDevice and are appended after
        // the device's own fields; each is skipped when null.
        overlay.deviceId?.let { fields.add("deviceId" to JsonValue.JsonString(it)) }
        overlay.idfv?.let { fields.add("idfv" to JsonValue.JsonString(it)) }
        return JsonValue.JsonObject(fields)
    }

    /**
     * Always holds exactly two string fields, both taken from the overlay.
     */
    private fun sdkObject(overlay: DaroTransportOverlay): JsonValue = JsonValue.JsonObject(
        listOf(
            "sdkName" to JsonValue.JsonString(overlay.sdkName),
            "sdkVersion" to JsonValue.JsonString(overlay.sdkVersion),
        )
    )

    private fun bannerObject(banner: OrtbBanner): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        fields.add("w" to JsonValue.JsonInt(banner.w))
        fields.add("h" to JsonValue.JsonInt(banner.h))
        // The format and api lists are left out when empty instead of being written as empty
        // arrays.
        if (banner.format.isNotEmpty()) {
            fields.add("format" to JsonValue.JsonArray(banner.format.map { it.toJson() }))
        }
        banner.pos?.let { fields.add("pos" to JsonValue.JsonInt(it)) }
        banner.topframe?.let { fields.add("topframe" to JsonValue.JsonInt(it)) }
        if (banner.api.isNotEmpty()) fields.add("api" to JsonValue.JsonArray(banner.api.map { JsonValue.JsonInt(it) }))
        return JsonValue.JsonObject(fields)
    }

    private fun videoObject(video: OrtbVideo): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        if (video.api.isNotEmpty()) fields.add("api" to JsonValue.JsonArray(video.api.map { JsonValue.JsonInt(it) }))
        if (video.companiontype.isNotEmpty()) {
            fields.add("companiontype" to JsonValue.JsonArray(video.companiontype.map { JsonValue.JsonInt(it) }))
        }
        fields.add("w" to JsonValue.JsonInt(video.w))
        fields.add("h" to JsonValue.JsonInt(video.h))
        // Unlike api and companiontype, mimes and protocols have no emptiness check and are
        // written even as empty arrays.
        fields.add("mimes" to JsonValue.JsonArray(video.mimes.map { JsonValue.JsonString(it) }))
        fields.add("protocols" to JsonValue.JsonArray(video.protocols.map { JsonValue.JsonInt(it) }))
        fields.add("linearity" to JsonValue.JsonInt(video.linearity))
        video.skip?.let { fields.add("skip" to JsonValue.JsonInt(it)) }
        video.skipafter?.let { fields.add("skipafter" to JsonValue.JsonInt(it)) }
        video.placement?.let { fields.add("placement" to JsonValue.JsonInt(it)) }
        video.plcmt?.let { fields.add("plcmt" to JsonValue.JsonInt(it)) }
        video.pos?.let { fields.add("pos" to JsonValue.JsonInt(it)) }
        return JsonValue.JsonObject(fields)
    }

    /**
     * Native content comes entirely from OrtbNative's own toJson, with no overlay fields added.
     */
    private fun nativeObject(native: OrtbNative): JsonValue = native.toJson()
}
