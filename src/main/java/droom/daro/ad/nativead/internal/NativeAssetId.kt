package droom.daro.ad.nativead.internal

/**
 * Asset ids used when building and reading native markup; ADVERTISER does not share
 * NativeDataType's number.
 */
internal object NativeAssetId {
    const val TITLE = 1
    const val MAIN_IMAGE = 2
    const val ICON = 3
    const val DESCRIPTION = 4
    const val VIDEO = 5
    const val PRICE = 6
    const val DISPLAY_URL = 11
    const val CTA_TEXT = 12
    const val RATING = 13
    const val ADVERTISER = 14
}
