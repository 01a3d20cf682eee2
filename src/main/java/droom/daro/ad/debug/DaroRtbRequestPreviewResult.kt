package droom.daro.ad.debug

/**
 * [DaroRtbRequestPreviewer] 결과.
 */
sealed class DaroRtbRequestPreviewResult {
    /** [transportBody]: transport 로 전송되는 본문. */
    data class Success(val transportBody: String, val contentType: String) : DaroRtbRequestPreviewResult()
    /**
     * Carries a reason string instead of throwing, so callers handle both outcomes through the
     * same callback.
     */
    data class Failure(val reason: String) : DaroRtbRequestPreviewResult()
}
