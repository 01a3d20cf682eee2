/*
 * Provider that returns the request-extras snapshot given at construction, the same object on
 * every call.
 */
package droom.daro.ad.bid.provider

import com.cynetia.rtbcore.provider.RequestExtrasProvider
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot

internal class RequestExtrasProviderImpl(
    private val snapshot: RequestExtrasSnapshot,
) : RequestExtrasProvider {
    override fun snapshot(): RequestExtrasSnapshot = snapshot
}
