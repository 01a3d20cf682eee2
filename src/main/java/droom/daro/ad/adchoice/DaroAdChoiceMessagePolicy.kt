package droom.daro.ad.adchoice

import android.net.Uri

// 메인 프레임에서 온 'close' 메시지이고, sourceOrigin과 최상위 프레임 URL이
// 모두 캠페인 origin일 때만 수락한다.
internal object DaroAdChoiceMessagePolicy {
    const val CLOSE_MESSAGE = "close"

    /**
     * All four checks must pass. A null data or null topUrl always rejects.
     */
    fun accepts(
        origin: DaroAdChoiceOrigin,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        data: String?,
        topUrl: String?,
    ): Boolean =
        isMainFrame &&
            data == CLOSE_MESSAGE &&
            origin.allows(sourceOrigin) &&
            origin.allows(topUrl)
}
