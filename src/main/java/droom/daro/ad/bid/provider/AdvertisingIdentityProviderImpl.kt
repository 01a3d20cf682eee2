/*
 * Provider that hands back the advertising identity snapshot it was constructed with, the same
 * object on every call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.AdvertisingIdentityProvider
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot

internal class AdvertisingIdentityProviderImpl(
    private val snapshot: AdvertisingIdentitySnapshot,
) : AdvertisingIdentityProvider {
    override fun snapshot(): AdvertisingIdentitySnapshot = snapshot
}
