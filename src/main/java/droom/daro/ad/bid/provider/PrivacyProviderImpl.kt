/*
 * Provider that returns the privacy snapshot given at construction, the same object on every call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.PrivacyProvider
import com.cynetia.rtbcore.provider.PrivacySnapshot

internal class PrivacyProviderImpl(
    private val snapshot: PrivacySnapshot,
) : PrivacyProvider {
    override fun snapshot(): PrivacySnapshot = snapshot
}
