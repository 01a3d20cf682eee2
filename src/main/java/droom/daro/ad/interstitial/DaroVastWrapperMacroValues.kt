/*
 * Builds the macro values from device advertising info and privacy signals. The advertising ID is
 * kept only if DeviceInfoUtil accepts it. Boolean flags become "1" or "0". Unknown signals stay
 * null, which the resolver turns into empty text.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.util.DeviceInfoUtil

internal data class DaroVastWrapperMacroValues(
    val advertisingId: String?,
    val idType: String,
    val limitAdTracking: Boolean,
    val gdpr: String?,
    val gdprConsent: String?,
    val usPrivacy: String?,
    val coppa: String?,
    val descriptionUrl: String?
) {
    companion object {
        fun fromSignals(
            advertisingInfo: DeviceInfoUtil.AdvertisingInfo,
            privacy: DaroPrivacySignals
        ): DaroVastWrapperMacroValues {
            val usable = DeviceInfoUtil.isUsableAdvertisingId(advertisingInfo.id)
            val advertisingId = advertisingInfo.id.takeIf { usable }
            // limitAdTracking comes from the same usability check, so a rejected ID gives a null
            // advertisingId and LIMIT_AD_TRACKING 1. A null gdprApplies or coppa stays null rather
            // than 0.
            return DaroVastWrapperMacroValues(
                advertisingId = advertisingId,
                idType = "adid",
                limitAdTracking = !usable,
                gdpr = privacy.gdprApplies?.let { if (it) "1" else "0" },
                gdprConsent = privacy.tcfConsent,
                usPrivacy = privacy.usPrivacy,
                coppa = privacy.coppa?.let { if (it) "1" else "0" },
                descriptionUrl = null
            )
        }
    }
}
