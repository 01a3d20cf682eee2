/*
 * Provider that returns the user-agent snapshot given at construction, the same object on every
 * call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.UserAgentProvider
import com.cynetia.rtbcore.provider.UserAgentSnapshot

internal class UserAgentProviderImpl(
    private val snapshot: UserAgentSnapshot,
) : UserAgentProvider {
    override fun snapshot(): UserAgentSnapshot = snapshot
}
