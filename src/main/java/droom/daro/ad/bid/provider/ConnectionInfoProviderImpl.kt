/*
 * Provider that returns the connection snapshot given at construction, the same object on every
 * call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.ConnectionInfoProvider
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot

internal class ConnectionInfoProviderImpl(
    private val snapshot: ConnectionInfoSnapshot,
) : ConnectionInfoProvider {
    override fun snapshot(): ConnectionInfoSnapshot = snapshot
}
