package com.cynetia.rtbcore.request

/**
 * How an [OrtbRequest] is serialized onto the Daro wire.
 *
 * - [DARO_COMPAT_JSON] — the Daro compatibility wire shape.
 * - [CANONICAL_OPEN_RTB_JSON] — plain OpenRTB JSON.
 * - [DARO_TRANSPORT_OVERLAY_JSON] — canonical + the Daro-only transport overlay fields.
 */
enum class DaroWireBodyEncoding {
    DARO_COMPAT_JSON,
    CANONICAL_OPEN_RTB_JSON,
    /**
     * This is the canonical shape plus the imp overlay fields, not a separate mapping.
     */
    DARO_TRANSPORT_OVERLAY_JSON,
}
