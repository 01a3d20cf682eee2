/*
 * Names four native asset kinds: title, image, data and video.
 */
package com.cynetia.rtbcore.request

enum class DaroNativeAssetKind {
    TITLE,
    IMG,
    DATA,
    VIDEO
}
