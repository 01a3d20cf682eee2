package droom.daro.ad.nativead.internal

/**
 * Integer codes for where a native ad is placed among content.
 */
internal object NativePlacementType {
    const val IN_FEED = 1
    const val ATOMIC_UNIT = 2
    const val OUTSIDE = 3
    const val RECOMMENDATION_WIDGET = 4
}
