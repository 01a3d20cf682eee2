package droom.daro.ad.repository.model

import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.model.DaroAdResponse

/**
 * 배너 광고 로드 결과 — 배너 응답과 선택된 입찰 또는 표준 에러.
 */
internal sealed class BannerAdResult {
  /**
   * A successful load always carries both the banner response and the selected bid together.
   */
  data class Success(
    val response: DaroAdResponse,
    val selectedBid: DaroRtbSelectedBid,
  ) : BannerAdResult()

  data class Error(val error: DaroAdError) : BannerAdResult()
}
