/*
 * Fills VAST wrapper macros in fullscreen ad markup with advertising info and privacy signals,
 * after first passing the markup through the debug hook.
 */
package droom.daro.ad.interstitial

import android.content.Context
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.debug.DaroRuntimeDebugHooks
import droom.daro.ad.util.DeviceInfoUtil

internal object DaroFullscreenAdMarkupResolver {
    suspend fun resolve(
        context: Context,
        adMarkup: String,
        privacySignals: DaroPrivacySignals
    ): String {
        val resolvedAdMarkup = DaroRuntimeDebugHooks.resolveFullscreenMarkup(adMarkup)
        // Markup with no known macro returns early, so the advertising-info lookup is skipped.
        if (!DaroVastWrapperMacroResolver.containsKnownMacro(resolvedAdMarkup)) {
            return resolvedAdMarkup
        }

        val advertisingInfo = DeviceInfoUtil.getAdvertisingInfo(context)
        return DaroVastWrapperMacroResolver.resolve(
            markup = resolvedAdMarkup,
            values = DaroVastWrapperMacroValues.fromSignals(
                advertisingInfo = advertisingInfo,
                privacy = privacySignals
            )
        )
    }
}
