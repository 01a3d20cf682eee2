/*
 * Integer codes for the kind of context a native ad appears in.
 */
package droom.daro.ad.nativead.internal

internal object NativeContextType {
    const val CONTENT = 1
    const val SOCIAL = 2
    const val PRODUCT = 3
}
