/*
 * The success branch of a request-body build, which keeps the privacy signals so that response
 * mapping can reuse them.
 */
package droom.daro.ad.repository

import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.bid.remote.DaroRtbRequestBodyBuildResult
import okhttp3.RequestBody

data class DaroRtbRequestBodyBuildResultSuccess(
    val requestBody: RequestBody,
    val privacySignals: DaroPrivacySignals,
) : DaroRtbRequestBodyBuildResult()
