/*
 * Sends one ad event to the repository with the schema version constant and the caller's
 * timestamp, then logs the outcome. Failures are logged instead of thrown, so a failed report
 * never reaches the caller, but coroutine cancellation still propagates.
 */
package droom.daro.a.bid.reporting

import android.content.Context
import droom.daro.ad.core.tracking.DARO_AD_EVENT_SCHEMA_VERSION
import droom.daro.ad.core.tracking.DaroAdEvent
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroRemoteBaseUrlResolver
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.ad.debug.DaroLogger
import java.util.concurrent.CancellationException

internal class AdEventReportCoroutine(
    private val appContext: Context,
    private val repository: DaroRemoteRepository,
    private val apiUrlResolver: DaroRemoteBaseUrlResolver,
) {

    suspend fun send(context: DaroAdEventContext, event: DaroAdEvent, metricTime: String) {
        // Holds the repository's result, or false when the call throws a non-cancellation
        // exception.
        val succeeded = try {
            repository.reportAdEvent(
                context = appContext,
                adUnitId = context.adUnitId,
                impId = context.impId,
                adFormat = context.adFormat,
                eventName = event.eventName,
                eventProperties = event.eventProperties,
                eventSchemaVersion = DARO_AD_EVENT_SCHEMA_VERSION,
                clientEventTimestamp = metricTime,
            )
        } catch (error: CancellationException) {
            // Rethrown so a cancelled coroutine stops instead of being logged as a failed report.
            throw error
        } catch (error: Exception) {
            // Only the exception's class name is logged, not its message.
            DaroLogger.error("DaroAdEvent", "reportAdEvent name=${event.eventName} failed=${error.javaClass.simpleName}")
            false
        }
        // Runs after both success and failure, logging the event name, impression id and result.
        DaroLogger.debug(
            "DaroAdEvent",
            "reportAdEvent name=${event.eventName} impId=${context.impId} succeeded=$succeeded",
        )
    }
}
