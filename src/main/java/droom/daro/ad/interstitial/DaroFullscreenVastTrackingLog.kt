/*
 * Turns a Prebid tracking event into one debug line tagged with the ad format. It writes the line
 * to the logger and, when a test listener is set, passes the same string to it.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.debug.DaroLogger
import org.prebid.mobile.daro.DaroPrebidTrackingEvent

internal object DaroFullscreenVastTrackingLog {
    private const val TAG = "DaroVastTracking"

    /**
     * Volatile, so a listener set on one thread is seen by whichever thread logs.
     */
    @Volatile
    private var listener: ((String) -> Unit)? = null

    fun log(
        format: String,
        event: DaroPrebidTrackingEvent,
    ) {
        val message = message(format, event)
        DaroLogger.debug(TAG, message)
        listener?.invoke(message)
    }

    fun message(
        format: String,
        event: DaroPrebidTrackingEvent,
    ): String {
        return "vast_tracking format=$format source=${event.source} event=${event.name} urlCount=${event.urlCount}"
    }

    fun setListenerForTest(listener: ((String) -> Unit)?) {
        this.listener = listener
    }
}
