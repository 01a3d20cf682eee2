package com.cynetia.rtbcore.view

/** Handle for an interstitial ad that must be explicitly shown by the host. */
interface DaroInterstitialAdHandle : DaroAdHandle {
    /**
     * Called by the host when it wants the ad shown; loading alone does not show it.
     */
    fun show()
}
