package droom.daro.ad.bid.util

import com.cynetia.rtbcore.json.JsonValue

/** Builds one integer parameter of a native asset request. */
object NativeAssetParamFactory {
    /**
     * The value is always sent as a JSON integer.
     */
    fun param(key: String, value: Long): Pair<String, JsonValue> = key to JsonValue.JsonInt(value)
}
