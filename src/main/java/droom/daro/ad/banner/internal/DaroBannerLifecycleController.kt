/*
 * Drives the tracking lifecycle of one loaded banner bid. Construction builds a lifecycle handle
 * with a random session id, a billing reporter and a wall clock, then immediately records load
 * start and success, so an instance belongs only after a bid has been chosen. The render,
 * impression and click methods each dispatch one event. Render outcomes also feed a failure
 * tracker, and destroy ends both.
 */
package droom.daro.ad.banner.internal

import android.content.Context
import com.cynetia.rtbcore.makeDaroBannerAdHandle
import com.cynetia.rtbcore.view.DaroCreativeLifecycleBinding
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.core.tracking.DaroRenderFailureTracker
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.bid.report.BillingReporter
import java.util.UUID

internal class DaroBannerLifecycleController(
  context: Context,
  repository: DaroRemoteRepository,
  adType: DaroBannerType,
  selectedBid: DaroRtbSelectedBid,
  adListener: DaroAdListener?,
  eventReporter: DaroAdEventReporting = DaroServerAdEventReporter(context, repository)
) {
  /**
   * Null when the handle does not implement DaroCreativeLifecycleBinding; every dispatch then
   * silently does nothing.
   */
  private val lifecycleBinding: DaroCreativeLifecycleBinding?
  private val renderFailureTracker = DaroRenderFailureTracker(
    context = DaroAdEventContext(
      adUnitId = selectedBid.lifecycleContext.adUnitId,
      impId = selectedBid.candidate.impressionId,
      adFormat = adType.formatName
    ),
    reporter = eventReporter
  )

  init {
    val handle = makeDaroBannerAdHandle(
      context = selectedBid.lifecycleContext,
      sessionId = UUID.randomUUID().toString(),
      billingReporter = BillingReporter(context.applicationContext, repository, adType, selectedBid, adListener),
      clock = { System.currentTimeMillis() }
    )
    // Must be assigned before the dispatches below; if it were read earlier it would still be null
    // and the load events would be lost.
    lifecycleBinding = handle as? DaroCreativeLifecycleBinding
    // Load events are dispatched as soon as the handle is created.
    dispatchEvent(DaroLifecycleEvent.LOAD_STARTED)
    dispatchEvent(DaroLifecycleEvent.LOAD_SUCCESS)
  }

  fun recordRenderStarted() = dispatchEvent(DaroLifecycleEvent.RENDER_STARTED)

  fun recordRenderSucceeded() {
    dispatchEvent(DaroLifecycleEvent.RENDER_SUCCESS)
    renderFailureTracker.recordSuccess()
  }

  fun recordRenderFailed() {
    dispatchEvent(DaroLifecycleEvent.RENDER_FAILED)
    renderFailureTracker.recordFailure()
  }

  fun recordImpression() = dispatchEvent(DaroLifecycleEvent.IMPRESSION)

  fun recordClick() = dispatchEvent(DaroLifecycleEvent.CLICK)

  /**
   * Stops the failure tracker first, then sends DESTROY.
   */
  fun destroy() {
    renderFailureTracker.destroy()
    dispatchEvent(DaroLifecycleEvent.DESTROY)
  }

  /**
   * Each event is stamped with the current wall-clock time in milliseconds.
   */
  private fun dispatchEvent(event: DaroLifecycleEvent) {
    lifecycleBinding?.dispatch(event, System.currentTimeMillis())
  }
}
