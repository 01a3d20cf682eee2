package droom.daro.ad.nativead.internal

/**
 * Integer codes for the kinds of image asset in native markup.
 */
internal object NativeImageType {
    const val ICON = 1
    const val LOGO = 2
    const val MAIN = 3
    const val MAIN_LARGE = 4
}
