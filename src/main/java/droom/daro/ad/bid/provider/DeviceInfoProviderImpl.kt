/*
 * Provider that returns the device snapshot given at construction, the same object on every call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.DeviceInfoProvider
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot

internal class DeviceInfoProviderImpl(
    private val snapshot: DeviceInfoSnapshot,
) : DeviceInfoProvider {
    override fun snapshot(): DeviceInfoSnapshot = snapshot
}
