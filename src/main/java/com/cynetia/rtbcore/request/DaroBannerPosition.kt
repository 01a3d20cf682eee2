/*
 * Maps each banner position to its ortbValue code, which skips 4 and 6, so it differs from
 * ordinal.
 */
package com.cynetia.rtbcore.request

enum class DaroBannerPosition(val ortbValue: Int) {
    UNKNOWN(0),
    ABOVE_THE_FOLD(1),
    FIXED(2),
    BELOW_THE_FOLD(3),
    FOOTER(5),
    FULLSCREEN(7)
}
