package droom.daro.ad.nativead.internal

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A DSL to simplify building JSON data for OpenRTB native ad native request.
 *
 * @property assets A list of assets that represents a point for data exchange.
 */
internal class NativeRequestBuilder {
	/**
	 * *REQUIRED*
	 *
	 * A list of asset objects.
	 */
	val assets: MutableList<JsonObject> = mutableListOf()
	
	private fun toNativeJson(): String {
		val json = buildJsonObject {
			put("ver", "1.2")
			put("context", NativeContextType.CONTENT)
			put("plcmttype", NativePlacementType.IN_FEED)
			// Asset ids are unique only because each id is used once per build: 1 title, 2 and 3
			// images, 4 to 14 data, 5 video.
			put("assets", JsonArray(assets))
			// Event trackers 1-4 with method 1, plus event 555 with method 2
			put("eventtrackers", JsonArray(listOf(1, 2, 3, 4).map { event ->
				buildJsonObject {
					put("event", event)
					put("methods", JsonArray(listOf(JsonPrimitive(1))))
				}
			} + buildJsonObject {
				put("event", 555)
				put("methods", JsonArray(listOf(JsonPrimitive(2))))
			}))
		}
		// The encoded object is wrapped by hand in an outer "native" key; the builder only
		// produces the inner object.
		return """{"native":${Json.encodeToString(JsonElement.serializer(), json)}}"""
	}
	
	/**
	 * Appends to the shared assets list without clearing it, so a second call on the same builder
	 * repeats every asset id in the request.
	 */
	fun buildDefaultNativeRequest(): String {
		// Asset of headline
		assets.add(buildJsonObject {
			put("id", NativeAssetId.TITLE)
			put("required", 1)
			put("title", buildJsonObject {
				put("len", 90)
			})
		})
		
		// Asset of cover image
		addImageAsset(NativeAssetId.MAIN_IMAGE, true, NativeImageType.MAIN, 600, 315, 191, 100)
		
		// Asset of logo icon
		addImageAsset(NativeAssetId.ICON, false, NativeImageType.ICON, 50, 50)
		
		// Asset of description
		assets.add(buildJsonObject {
			put("id", NativeAssetId.DESCRIPTION)
			put("required", 1)
			put("data", buildJsonObject {
				put("type", NativeDataType.DESCRIPTION)
				put("len", 140)
			})
		})
		
		// Asset of call-to-action
		addDataAsset(NativeAssetId.CTA_TEXT, NativeDataType.CTA_TEXT, 25)
		// Asset of rating
		addDataAsset(NativeAssetId.RATING, NativeDataType.RATING)
		// Asset of price
		addDataAsset(NativeAssetId.PRICE, NativeDataType.PRICE)
		// Asset of sponsored text (advertiser)
		addDataAsset(NativeAssetId.ADVERTISER, NativeDataType.SPONSORED)
		
		// Asset of video
		assets.add(buildJsonObject {
			put("id", NativeAssetId.VIDEO)
			put("required", 0)
			put("video", buildJsonObject {
				put("minduration", 5)
				put("maxduration", 30)
				put("protocols", JsonArray(listOf(JsonPrimitive(1), JsonPrimitive(2), JsonPrimitive(3))))
			})
		})
		return toNativeJson()
	}
	
	/**
	 * Returns the builder for chaining, although the callers here ignore the result.
	 */
	private fun addImageAsset(id: Int, required: Boolean = false, type: Int, wMin: Int, hMin: Int, wRatio: Int? = null, hRatio: Int? = null): NativeRequestBuilder {
		assets.add(buildJsonObject {
			put("id", id)
			put("required", if (required) 1 else 0)
			put("img", buildJsonObject {
				put("type", type)
				put("wmin", wMin)
				put("hmin", hMin)
				// The ratio keys are left out entirely when null, so a plain icon asset carries
				// only wmin and hmin.
				wRatio?.let { put("wratio", it) }
				hRatio?.let { put("hratio", it) }
			})
		})
		return this
	}
	
	/**
	 * Data assets added here are always optional; only the description asset is built inline
	 * with required set.
	 */
	private fun addDataAsset(id: Int, type: Int, len: Int = 140): NativeRequestBuilder {
		assets.add(buildJsonObject {
			put("id", id)
			put("required", 0)
			put("data", buildJsonObject {
				put("type", type)
				put("len", len)
			})
		})
		return this
	}
}
