/*
 * Builds a native-ad request as a JsonValue tree from a DaroNativeRequestSpec, and can also encode
 * it to a string. buildJson checks the version and that assets exist, then turns each asset into
 * an object through assetJson. assetJson picks a builder by asset kind, and that builder reads
 * typed values from the asset's params map. Fixed event trackers are appended at the end. If any
 * asset is rejected, the whole request becomes null, and serialize passes that null on rather than
 * encoding anything.
 */
package com.cynetia.rtbcore.serialize

import com.cynetia.rtbcore.json.JsonEncoder
import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec

import droom.daro.ad.bid.util.NativeAssetParamFactory

object NativeRequestSerializer {

    fun buildJson(spec: DaroNativeRequestSpec): JsonValue? {
        // An empty asset list is refused here rather than producing a request with an empty assets
        // array.
        if (spec.version != DaroNativeRequestSpec.SUPPORTED_VERSION || spec.assets.isEmpty()) return null

        // The return inside map leaves buildJson itself, so one rejected asset discards the whole
        // request instead of just being dropped; only video assets can be rejected.
        val assets = spec.assets.map { assetJson(it) ?: return null }
        return JsonValue.JsonObject(
            listOf(
                "ver" to JsonValue.JsonString(spec.version),
                "context" to JsonValue.JsonInt(spec.context ?: 1),
                "plcmttype" to JsonValue.JsonInt(spec.plcmttype ?: 1),
                "assets" to JsonValue.JsonArray(assets),
                "eventtrackers" to JsonValue.JsonArray(defaultEventTrackers())
            )
        )
    }

    fun serialize(spec: DaroNativeRequestSpec): String? {
        val json = buildJson(spec) ?: return null
        return JsonEncoder.encode(json)
    }

    private fun assetJson(asset: DaroNativeAssetSpec): JsonValue? {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        fields += "id" to JsonValue.JsonInt(asset.id)
        // The required flag is written as the integer 1 or 0, not as a JSON boolean.
        fields += "required" to JsonValue.JsonInt(if (asset.required) 1L else 0L)

        when (asset.kind) {
            DaroNativeAssetKind.TITLE -> fields += "title" to titleObject(asset.params)
            DaroNativeAssetKind.IMG -> fields += "img" to imgObject(asset.params)
            DaroNativeAssetKind.DATA -> fields += "data" to dataObject(asset.params)
            // This is the only kind whose builder can fail, and its null propagates out of
            // assetJson.
            DaroNativeAssetKind.VIDEO -> fields += "video" to (videoObject(asset.params) ?: return null)
        }
        return JsonValue.JsonObject(fields)
    }

    private fun titleObject(params: Map<String, JsonValue>): JsonValue {
        // A missing or non-integer len falls back to 90.
        val len = intParam(params, "len") ?: 90
        return JsonValue.JsonObject(listOf("len" to JsonValue.JsonInt(len)))
    }

    private fun imgObject(params: Map<String, JsonValue>): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        // A type that is not given falls back to 3, and each size key is written only when it is
        // present as a JsonInt.
        fields += "type" to JsonValue.JsonInt(intParam(params, "type") ?: 3)
        intParam(params, "w")?.let { fields += "w" to JsonValue.JsonInt(it) }
        intParam(params, "h")?.let { fields += "h" to JsonValue.JsonInt(it) }
        intParam(params, "wmin")?.let { fields += "wmin" to JsonValue.JsonInt(it) }
        intParam(params, "hmin")?.let { fields += "hmin" to JsonValue.JsonInt(it) }
        intParam(params, "wratio")?.let { fields += "wratio" to JsonValue.JsonInt(it) }
        intParam(params, "hratio")?.let { fields += "hratio" to JsonValue.JsonInt(it) }
        return JsonValue.JsonObject(fields)
    }

    private fun videoObject(params: Map<String, JsonValue>): JsonValue? {
        // All four fields are mandatory. For example, mimes ["video/mp4"], durations 5 and 30, and
        // protocols [2, 3] pass, but durations 40 and 30 fail the check below.
        val mimes = stringArrayParam(params, "mimes")
            ?.takeIf { it.isNotEmpty() && it.all(String::isNotBlank) }
            ?: return null
        val minduration = positiveIntParam(params, "minduration") ?: return null
        val maxduration = positiveIntParam(params, "maxduration") ?: return null
        if (minduration > maxduration) return null
        val protocols = positiveIntArrayParam(params, "protocols")?.takeIf(List<Int>::isNotEmpty) ?: return null
        return JsonValue.JsonObject(
            listOf(
                "mimes" to JsonValue.JsonArray(mimes.map(JsonValue::JsonString)),
                "minduration" to JsonValue.JsonInt(minduration),
                "maxduration" to JsonValue.JsonInt(maxduration),
                "protocols" to JsonValue.JsonArray(protocols.map(Int::toLong).map(JsonValue::JsonInt))
            )
        )
    }

    private fun dataObject(params: Map<String, JsonValue>): JsonValue {
        val fields = mutableListOf<Pair<String, JsonValue>>()
        // A type that is not given falls back to 2.
        fields += "type" to JsonValue.JsonInt(intParam(params, "type") ?: 2)
        intParam(params, "len")?.let { fields += "len" to JsonValue.JsonInt(it) }
        return JsonValue.JsonObject(fields)
    }

    private fun defaultEventTrackers(): List<JsonValue> {
        val viewable = JsonValue.JsonObject(
            listOf(
                NativeAssetParamFactory.param("event", 555L),
                "methods" to JsonValue.JsonArray(listOf(JsonValue.JsonInt(2L)))
            )
        )
        // Yields three trackers in order: events 1 and 2, each with methods [1], followed by the
        // viewable entry with methods [2].
        return listOf(JsonValue.JsonInt(1L), JsonValue.JsonInt(2L))
            .map { event ->
                JsonValue.JsonObject(
                    listOf(
                        "event" to event,
                        "methods" to JsonValue.JsonArray(listOf(JsonValue.JsonInt(1L)))
                    )
                )
            } + viewable
    }

    /**
     * A value stored as a string or any other non-integer type reads as absent.
     */
    private fun intParam(params: Map<String, JsonValue>, key: String): Int? =
        (params[key] as? JsonValue.JsonInt)?.value?.toInt()

    /**
     * Only values from 1 to Int.MAX_VALUE pass, so zero, negatives and larger numbers all read as
     * absent.
     */
    private fun positiveIntParam(params: Map<String, JsonValue>, key: String): Int? =
        (params[key] as? JsonValue.JsonInt)?.value?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt()

    private fun positiveIntArrayParam(params: Map<String, JsonValue>, key: String): List<Int>? {
        val array = params[key] as? JsonValue.JsonArray ?: return null
        // Any element that is not an in-range positive JsonInt makes the whole list null. An empty
        // array yields an empty list, which videoObject then rejects.
        return array.items.map { value ->
            when (value) {
                is JsonValue.JsonInt -> value.value.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt()
                else -> null
            } ?: return null
        }
    }

    private fun stringArrayParam(params: Map<String, JsonValue>, key: String): List<String>? {
        val array = params[key] as? JsonValue.JsonArray ?: return null
        // A single non-string element nulls the list, while blank strings still pass here and are
        // checked by the caller.
        return array.items.map { value ->
            when (value) {
                is JsonValue.JsonString -> value.value
                else -> null
            } ?: return null
        }
    }
}
