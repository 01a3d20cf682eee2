package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.json.JsonValue

/**
 * One asset in a native request. The asset type is given by [kind]; [params] holds the optional
 * attributes of that asset as a plain field bag.
 *
 * [id] is the request-local asset id. No auto-assignment happens here; this type carries whatever
 * id it is given.
 *
 * @property id Asset id.
 * @property required Whether the asset is required; defaults to optional.
 * @property kind The asset subtype.
 * @property params Optional fields of the asset (e.g. `wmin`/`hmin` for images).
 */
data class DaroNativeAssetSpec(
    val id: Int,
    val required: Boolean = false,
    val kind: DaroNativeAssetKind,
    val params: Map<String, JsonValue>,
)
