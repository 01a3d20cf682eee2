package com.cynetia.rtbcore.view

/**
 * Handle to a loaded rewarded ad.
 */
interface DaroRewardedAdHandle : DaroAdHandle {
    /** Show the rewarded ad. */
    fun show()
}
