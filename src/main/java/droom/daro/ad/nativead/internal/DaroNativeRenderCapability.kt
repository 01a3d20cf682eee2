package droom.daro.ad.nativead.internal

/** What a native ad's renderer can show: images only, or also VAST video through the renderer. */
internal enum class DaroNativeRenderCapability {
    IMAGE_ONLY,
    PREBID_VAST,
}
