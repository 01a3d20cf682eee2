/*
 * Drives a native ad's creative lifecycle by sending events to a binding built from the selected
 * bid, and reports render outcomes to a failure tracker tagged with the ad unit, impression id and
 * native format. Building the controller sends load-started then load-success, so callers only
 * report rendering, impression, click and destroy. Each event carries the wall-clock time when
 * sent. If makeDaroNativeAdHandle returns something that is not a DaroCreativeLifecycleBinding,
 * all events are dropped and clicks report false.
 */
package droom.daro.ad.nativead.internal

import android.content.Context
import com.cynetia.rtbcore.makeDaroNativeAdHandle
import com.cynetia.rtbcore.view.DaroCreativeLifecycleBinding
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import com.cynetia.rtbcore.view.DaroLifecycleTransition
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.core.tracking.DaroRenderFailureTracker
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.bid.callback.NativeBillingReporter
import java.util.UUID

internal class DaroNativeLifecycleController(
    context: Context,
    repository: DaroRemoteRepository,
    selectedBid: DaroRtbSelectedBid,
    adListener: DaroAdListener?,
    eventReporter: DaroAdEventReporting = DaroServerAdEventReporter(context, repository)
) {
    private val renderFailureTracker = DaroRenderFailureTracker(
        context = DaroAdEventContext(
            adUnitId = selectedBid.lifecycleContext.adUnitId,
            impId = selectedBid.candidate.impressionId,
            adFormat = "native"
        ),
        reporter = eventReporter
    )

    /**
     * Each controller gets a fresh random session id, and the billing reporter holds the
     * application context rather than the context passed in.
     */
    private val lifecycleBinding = makeDaroNativeAdHandle(
        context = selectedBid.lifecycleContext,
        sessionId = UUID.randomUUID().toString(),
        billingReporter = NativeBillingReporter(
            context = context.applicationContext,
            selectedBid = selectedBid,
            listener = adListener
        ),
        clock = ::currentTimeMillis
    ) as? DaroCreativeLifecycleBinding

    /**
     * Both load events are sent at once, start before success, so the binding is already loaded
     * before any render event.
     */
    init {
        dispatchEvent(DaroLifecycleEvent.LOAD_STARTED)
        dispatchEvent(DaroLifecycleEvent.LOAD_SUCCESS)
    }

    fun recordRenderStarted() {
        dispatchEvent(DaroLifecycleEvent.RENDER_STARTED)
    }

    fun recordRenderSucceeded() {
        dispatchEvent(DaroLifecycleEvent.RENDER_SUCCESS)
        renderFailureTracker.recordSuccess()
    }

    fun recordRenderFailed() {
        dispatchEvent(DaroLifecycleEvent.RENDER_FAILED)
        renderFailureTracker.recordFailure()
    }

    fun recordImpression() {
        dispatchEvent(DaroLifecycleEvent.IMPRESSION)
    }

    /**
     * True only when the binding accepts the click; a rejected click or a missing binding yields
     * false.
     */
    fun recordClick(): Boolean = dispatchEvent(DaroLifecycleEvent.CLICK) is DaroLifecycleTransition.Accepted

    /**
     * The tracker is torn down before the destroy event goes to the binding.
     */
    fun destroy() {
        renderFailureTracker.destroy()
        dispatchEvent(DaroLifecycleEvent.DESTROY)
    }

    /**
     * Null when there is no binding, in which case the event has no effect.
     */
    private fun dispatchEvent(event: DaroLifecycleEvent): DaroLifecycleTransition? {
        return lifecycleBinding?.dispatch(event, currentTimeMillis())
    }

    private companion object {
        private fun currentTimeMillis(): Long = System.currentTimeMillis()
    }
}
