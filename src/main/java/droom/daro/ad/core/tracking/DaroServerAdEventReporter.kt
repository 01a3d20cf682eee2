/*
 * Sends tracking events to the server without blocking the caller. The event time is taken on the
 * calling thread before the launch, and AdEventReportCoroutine then sends the event on the scope,
 * which defaults to the IO dispatcher.
 */
package droom.daro.ad.core.tracking

import android.content.Context
import droom.daro.a.bid.reporting.AdEventReportCoroutine
import droom.daro.ad.repository.DaroRemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class DaroServerAdEventReporter(
    context: Context,
    private val repository: DaroRemoteRepository,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : DaroAdEventReporting {
    // Keeping the application context avoids holding an Activity for as long as the reporter
    // lives.
    private val appContext = context.applicationContext

    override fun report(event: DaroAdEvent, context: DaroAdEventContext) {
        val instant = clockMillis()
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // gives UTC with milliseconds, so clock 0 becomes 1970-01-01T00:00:00.000Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val metricTime = format.format(Date(instant))

        scope.launch {
            val report = AdEventReportCoroutine(
                appContext = appContext,
                repository = repository,
                apiUrlResolver = DaroRemoteBaseUrlResolver,
            )
            // Here context is the event's ad context, because the parameter hides the Android
            // Context.
            report.send(
                context = context,
                event = event,
                metricTime = metricTime,
            )
        }
    }
}
