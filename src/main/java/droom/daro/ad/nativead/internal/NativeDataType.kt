package droom.daro.ad.nativead.internal

/**
 * Integer codes naming each kind of text or data asset a native ad may carry, from sponsor and
 * rating to phone and call-to-action text.
 */
internal object NativeDataType {
    const val SPONSORED = 1
    const val DESCRIPTION = 2
    const val RATING = 3
    const val LIKES = 4
    const val DOWNLOADS = 5
    const val PRICE = 6
    const val SALE_PRICE = 7
    const val PHONE = 8
    const val ADDRESS = 9
    const val DESC2 = 10
    const val DISPLAY_URL = 11
    const val CTA_TEXT = 12
    const val ADVERTISER = 13
}
