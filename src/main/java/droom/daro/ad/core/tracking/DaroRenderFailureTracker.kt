/*
 * Reports at most one render failure per ad. State starts ACTIVE, and the first call to
 * recordFailure, recordSuccess or destroy moves it to a final state. After that every call does
 * nothing, so a failure that comes after a success or after destroy is never reported.
 */
package droom.daro.ad.core.tracking

import droom.daro.a.bid.reporting.RenderState

internal class DaroRenderFailureTracker(
    private val context: DaroAdEventContext,
    private val reporter: DaroAdEventReporting,
) {
    private val lock = Any()
    private var state: RenderState = RenderState.ACTIVE

    fun recordFailure(): Boolean {
        val shouldReport = synchronized(lock) {
            if (state != RenderState.ACTIVE) {
                false
            } else {
                state = RenderState.FAILURE_REPORTED
                true
            }
        }

        // The report is sent outside the lock, so a slow reporter never holds up other callers.
        if (shouldReport) {
            reporter.report(
                event = DaroAdEvent.RenderFailure,
                context = context,
            )
        }

        // True only for the single call that sent the report.
        return shouldReport
    }

    fun recordSuccess() {
        synchronized(lock) {
            if (state == RenderState.ACTIVE) {
                state = RenderState.RENDER_SUCCEEDED
            }
        }
    }

    fun destroy() {
        synchronized(lock) {
            if (state == RenderState.ACTIVE) {
                state = RenderState.DESTROYED
            }
        }
    }
}
