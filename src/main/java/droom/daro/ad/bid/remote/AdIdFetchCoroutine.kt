/*
 * Suspending wrapper that fetches the advertising ID for the given context.
 */
package droom.daro.ad.bid.remote

import android.content.Context
import droom.daro.ad.util.DeviceInfoUtil

internal class AdIdFetchCoroutine(
    private val context: Context,
) {
    suspend fun run() = DeviceInfoUtil.getAdvertisingId(context)
}
