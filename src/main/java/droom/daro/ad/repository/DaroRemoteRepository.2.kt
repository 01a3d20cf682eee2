package droom.daro.ad.repository

import droom.daro.ad.DaroPrivacySignals

/**
 * Returns whatever the provider yields, including null; privacySignals does not affect the result.
 */
suspend fun resolveEventAdvertisingId(
    privacySignals: DaroPrivacySignals,
    advertisingIdProvider: suspend () -> String?,
): String? {
    return advertisingIdProvider()
}
