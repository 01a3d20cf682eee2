/*
 * The failure branch of a request-body build, which carries the build error instead of a body.
 */
package droom.daro.ad.repository

import com.cynetia.rtbcore.request.DaroAdRequestBuildError
import droom.daro.ad.bid.remote.DaroRtbRequestBodyBuildResult

data class DaroRtbRequestBodyBuildResultFailure(
    val error: DaroAdRequestBuildError,
) : DaroRtbRequestBodyBuildResult()
