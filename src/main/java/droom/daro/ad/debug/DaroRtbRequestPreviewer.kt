package droom.daro.ad.debug

import android.content.Context

import droom.daro.ad.banner.DaroBannerPosition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * RTB 입찰 요청 미리보기(프리뷰어).
 *
 * 본 API 는 **테스트/디버깅 용도**입니다.
 */
object DaroRtbRequestPreviewer {

    /**
     * 배너 bid-request transport body 미리보기.
     *
     * @param appKey 파트너 인증키.
     * @param adUnitId 배너 유닛 id.
     * @param width 배너 너비.
     * @param height 배너 높이.
     * @param position 배너 위치.
     * @param testMode test-mode 여부.
     * @param callback 결과를 반환하는 콜백.
     */
    @JvmStatic
    @JvmOverloads
    fun previewBannerTransportBody(
        context: Context,
        appKey: String,
        adUnitId: String,
        width: Int,
        height: Int,
        position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
        testMode: Boolean = false,
        callback: (DaroRtbRequestPreviewResult) -> Unit,
    ) {
        // Only the application context is captured, so the coroutine, which may outlive an
        // activity, never holds the passed Context.
        val appContext = context.applicationContext
        // A fresh scope is made per call and never cancelled, so the build runs to completion even
        // if the caller goes away.
        CoroutineScope(Dispatchers.Main).launch {
            // The callback is invoked from inside this launch on the main dispatcher, so callers
            // receive the result on the main thread.
            DaroRtbCoreDebugger.buildBannerPreview(
                appKey = appKey,
                adUnitId = adUnitId,
                width = width,
                height = height,
                position = position,
                appContext = appContext,
                testMode = testMode,
                callback = callback,
            )
        }
    }
}
