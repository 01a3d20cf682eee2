package droom.daro.a.bid.reporting

import droom.daro.ad.core.tracking.DaroAdEvent
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.debug.DaroLogger
import java.util.concurrent.CancellationException

internal class AdEventReportCoroutine(
    private val reporter: DaroServerAdEventReporter,
    private val context: DaroAdEventContext,
    private val event: DaroAdEvent,
    private val customData: String,
) {

    suspend fun run() {
        val succeeded = try {
            reporter.repository.reportAdEvent(
                appContext = reporter.applicationContext,
                adUnitId = context.adUnitId,
                impId = context.impId,
                adFormat = context.adFormat,
                eventName = event.eventName,
                eventProperties = event.eventProperties,
                apiVersion = "v1",
                customData = customData,
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and counted as
            // a failed report.
            throw error
        } catch (error: Exception) {
            // Any other exception is logged by class name only and treated as an unsuccessful
            // report; it never reaches the caller.
            DaroLogger.error("DaroAdEvent", "reportAdEvent name=${event.eventName} failed=${error.javaClass.simpleName}")
            false
        }
        // Logged for every outcome, so each run leaves one debug line with the result.
        DaroLogger.debug(
            "DaroAdEvent",
            "reportAdEvent name=${event.eventName} impId=${context.impId} succeeded=$succeeded",
        )
    }
}
