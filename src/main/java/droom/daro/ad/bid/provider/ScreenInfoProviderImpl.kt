/*
 * Provider that returns the screen snapshot given at construction, the same object on every call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.ScreenInfoProvider
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot

internal class ScreenInfoProviderImpl(
    private val snapshot: ScreenInfoSnapshot,
) : ScreenInfoProvider {
    override fun snapshot(): ScreenInfoSnapshot = snapshot
}
