package droom.daro.ad.repository.model

import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.model.DaroAdResponse

/**
 * 네이티브 광고 로드 결과 — 네이티브 응답과 선택된 입찰 또는 표준 에러.
 */
internal sealed class NativeAdResult {
  /**
   * Besides the response and bid, the request input is kept so later native steps can reuse it.
   */
  data class Success(
    val response: DaroAdResponse,
    val selectedBid: DaroRtbSelectedBid,
    val requestInput: DaroAdRequestInput,
  ) : NativeAdResult()

  data class Error(val error: DaroAdError) : NativeAdResult()
}
