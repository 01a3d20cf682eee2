package com.cynetia.rtbcore.privacy

import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot

/**
 * Combines caller permission, privacy state and device identity into one decision.
 */
internal object PrivacyGate {

    fun evaluate(
        allowAdvertisingId: Boolean,
        privacy: PrivacySnapshot,
        identity: AdvertisingIdentitySnapshot
    ): PrivacyDecision {
        // Null and empty ifa both count as unavailable, so "" is never sent.
        val ifaAvailable = identity.ifa?.isNotEmpty() == true
        // LMT comes from the identity (limitedAdTracking), not from privacy.
        // privacy.doNotTrack is the separate DNT signal; it does not control LMT.
        val includeIfa = allowAdvertisingId
                && privacy.allowsAdvertisingId
                && identity.available
                && ifaAvailable
        // Any failed condition withholds ifa and forces lmt to 1. Example: limitedAdTracking false
        // but allowsAdvertisingId false gives ifa null, lmt 1.
        return PrivacyDecision(
            includeIfa = includeIfa,
            ifa = identity.ifa?.takeIf { includeIfa },
            dnt = if (privacy.doNotTrack) 1 else 0,
            lmt = if (!includeIfa || identity.limitedAdTracking) 1 else 0
        )
    }
}
