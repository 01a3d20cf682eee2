/*
 * Wraps a fullscreen markup resolver as a suspend function value, so resolve can be passed where a
 * (Context, String, DaroPrivacySignals) callback is expected.
 */
package droom.daro.a.bid.fullscreen

import android.content.Context
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.interstitial.DaroFullscreenAdMarkupResolver

// Suspend function reference to DaroFullscreenAdMarkupResolver.resolve.
internal class MarkupResolveReference(
    private val resolver: DaroFullscreenAdMarkupResolver,
) : suspend (Context, String, DaroPrivacySignals) -> Any? {
    /**
     * The return type is inferred from resolve and must fit Any?.
     */
    override suspend fun invoke(
        context: Context,
        adUnitId: String,
        privacySignals: DaroPrivacySignals,
    ) = resolver.resolve(context, adUnitId, privacySignals)
}
