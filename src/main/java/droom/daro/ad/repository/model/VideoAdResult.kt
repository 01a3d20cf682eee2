/*
 * Being sealed, a video load outcome can be handled with an exhaustive when over Success and
 * Error.
 */
package droom.daro.ad.repository.model

import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.model.DaroAdResponse

/**
 * 비디오 광고 로드 결과 — 비디오 응답 또는 표준 에러.
 */
internal sealed class VideoAdResult {
  /**
   * Unlike the banner result, success also keeps the privacy signals next to the chosen bid.
   */
  data class Success(
    val response: DaroAdResponse,
    val selectedBid: DaroRtbSelectedBid,
    val privacySignals: DaroPrivacySignals,
  ) : VideoAdResult()

  data class Error(val error: DaroAdError) : VideoAdResult()
}
