/*
 * Lists the four ad formats a request can target.
 */
package com.cynetia.rtbcore.request

enum class DaroAdFormat {
    BANNER,
    NATIVE,
    INTERSTITIAL,
    REWARDED
}
