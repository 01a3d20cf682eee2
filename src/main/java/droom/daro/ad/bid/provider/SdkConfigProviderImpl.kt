/*
 * Provider that returns the SDK config snapshot given at construction, the same object on every
 * call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.SdkConfigProvider
import com.cynetia.rtbcore.provider.SdkConfigSnapshot

internal class SdkConfigProviderImpl(
    private val snapshot: SdkConfigSnapshot,
) : SdkConfigProvider {
    override fun snapshot(): SdkConfigSnapshot = snapshot
}
