/*
 * Sends a video progress event for the controller's selected bid. The status and client timestamp
 * strings are passed through unchanged. The application context is used rather than the
 * controller's own context.
 */
package droom.daro.a.bid.fullscreen

import droom.daro.ad.interstitial.DaroFullscreenLifecycleController

internal class VideoProgressReportCoroutine(
    private val controller: DaroFullscreenLifecycleController,
    private val progressStatus: String,
    private val clientEventTimestamp: String,
) {
    suspend fun run() {
        controller.repository.reportVideoProgressEvent(
            context = controller.context.applicationContext,
            adUnitId = controller.selectedBid.lifecycleContext.adUnitId,
            impId = controller.selectedBid.adInfo.impId,
            progressStatus = progressStatus,
            clientEventTimestamp = clientEventTimestamp,
            privacySignals = controller.selectedBid.privacySignals,
        )
    }
}
