/*
 * Tracks one fullscreen ad's display and turns host callbacks into lifecycle events, listener
 * calls and progress reports. At construction it builds either a rewarded or an interstitial
 * handle, each with a billing reporter, and dispatches load-started followed by load-success. The
 * record methods share a set of flags. Once a render failure or a close is recorded, impression,
 * click, tracking and reward callbacks are ignored. Each one-shot event fires at most once, and
 * destroy releases the failure tracker and the handle.
 */
package droom.daro.ad.interstitial

import android.content.Context
import com.cynetia.rtbcore.makeDaroInterstitialAdHandle
import com.cynetia.rtbcore.makeDaroRewardedAdHandle
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.view.DaroCreativeLifecycleBinding
import com.cynetia.rtbcore.view.DaroInterstitialAdHandle
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import com.cynetia.rtbcore.view.DaroLifecycleTransition
import com.cynetia.rtbcore.view.DaroRewardedAdHandle
import droom.daro.a.bid.fullscreen.FullscreenBillingReporter
import droom.daro.a.bid.fullscreen.VideoProgressReportCoroutine
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.core.tracking.DaroRenderFailureTracker
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.DaroVideoProgressEventContract
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.ad.rewarded.DaroRewardItem
import droom.daro.ad.rewarded.DaroRewardedAdListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.daro.DaroPrebidTrackingEvent
import java.util.UUID

/**
 * rewardedAdListener defaults to the general listener when that listener implements the rewarded
 * interface. Reward callbacks are enabled only for rewarded ads unless the caller overrides this.
 */
internal class DaroFullscreenLifecycleController(
    val context: Context,
    val repository: DaroRemoteRepository,
    val selectedBid: DaroRtbSelectedBid,
    private val rewarded: Boolean,
    private val adListener: DaroAdListener?,
    private val rewardedAdListener: DaroRewardedAdListener? =
        adListener as? DaroRewardedAdListener,
    private val rewardCallbacksEnabled: Boolean = rewarded,
    eventReporter: DaroAdEventReporting = DaroServerAdEventReporter(
        context = context,
        repository = repository
    )
) {
    /**
     * One clock serves both the handle and dispatchEvent, so every event timestamp comes from the
     * same source.
     */
    private val timeProvider: () -> Long = { System.currentTimeMillis() }
    /**
     * A rewarded handle is chosen when either the rewarded flag is set or the bid's format is
     * REWARDED. For example, rewarded=false with a REWARDED format still gets a rewarded handle,
     * billed with rewarded=true.
     */
    private val adHandle = if (rewarded || selectedBid.lifecycleContext.format == DaroAdFormat.REWARDED) {
        makeDaroRewardedAdHandle(
            context = selectedBid.lifecycleContext,
            sessionId = UUID.randomUUID().toString(),
            billingReporter = FullscreenBillingReporter(
                context = context.applicationContext,
                repository = repository,
                selectedBid = selectedBid,
                rewarded = true
            ),
            clock = timeProvider
        )
    } else {
        makeDaroInterstitialAdHandle(
            context = selectedBid.lifecycleContext,
            sessionId = UUID.randomUUID().toString(),
            billingReporter = FullscreenBillingReporter(
                context = context.applicationContext,
                repository = repository,
                selectedBid = selectedBid,
                rewarded = false
            ),
            clock = timeProvider
        )
    }
    /**
     * This is null when the handle does not implement lifecycle binding. dispatchEvent then
     * returns null, so listener callbacks that wait for Accepted never fire.
     */
    private val lifecycleBinding = adHandle as? DaroCreativeLifecycleBinding
    private var renderSucceeded = false
    private var videoStarted = false
    private var videoCompleted = false
    private var rewardEarned = false
    private var closed = false
    private var renderFailed = false
    /**
     * Holds the progress statuses already reported, so each status is sent at most once per ad.
     */
    private val reportedProgressStatuses = mutableSetOf<String>()
    private val renderFailureTracker = DaroRenderFailureTracker(
        context = DaroAdEventContext(
            adUnitId = selectedBid.lifecycleContext.adUnitId,
            impId = selectedBid.candidate.impressionId,
            adFormat = if (rewarded) "rewarded" else "interstitial"
        ),
        reporter = eventReporter
    )

    /**
     * Dispatched at construction so the handle sees a completed load before any show or render
     * event.
     */
    init {
        dispatchEvent(DaroLifecycleEvent.LOAD_STARTED)
        dispatchEvent(DaroLifecycleEvent.LOAD_SUCCESS)
    }

    /**
     * Smart-casts to each handle type in order to call its own show method.
     */
    fun recordShowRequested() {
        when (adHandle) {
            is DaroInterstitialAdHandle -> adHandle.show()
            is DaroRewardedAdHandle -> adHandle.show()
        }
    }

    /**
     * Render success is dispatched only once, however many callers report it.
     */
    fun recordRenderSucceeded() {
        if (renderSucceeded) {
            return
        }
        renderSucceeded = true
        dispatchEvent(DaroLifecycleEvent.RENDER_SUCCESS)
    }

    fun recordRenderFailed() {
        if (renderFailed || closed) {
            return
        }
        renderFailed = true
        // RENDER_FAILED is dispatched only if render success was not already recorded, but the
        // tracker records the failure in either case.
        if (!renderSucceeded) {
            dispatchEvent(DaroLifecycleEvent.RENDER_FAILED)
        }
        renderFailureTracker.recordFailure()
    }

    fun recordImpression() {
        if (renderFailed || closed) {
            return
        }
        // An impression implies the video started and the ad rendered, so both are recorded first.
        // Their own guards make these calls no-ops if already done.
        recordVideoStarted()
        recordRenderSucceeded()
        val transition = dispatchEvent(DaroLifecycleEvent.IMPRESSION)
        // The listener is told only when the dispatch returns Accepted; a rejected or null
        // transition stays silent.
        if (transition is DaroLifecycleTransition.Accepted) {
            adListener?.onAdImpression()
        }
    }

    fun recordClick() {
        if (renderFailed || closed) {
            return
        }
        val transition = dispatchEvent(DaroLifecycleEvent.CLICK)
        if (transition is DaroLifecycleTransition.Accepted) {
            adListener?.onAdClick()
        }
    }

    fun recordTrackingEvent(event: DaroPrebidTrackingEvent) {
        // Every event is logged, even after a failure or close, because logging happens before the
        // guards below.
        val adType = if (rewarded) "rewarded" else "interstitial"
        DaroFullscreenVastTrackingLog.log(adType, event)
        if (renderFailed || closed) {
            return
        }
        // Only VAST video events feed progress reporting, and events whose name maps to no
        // progress status are dropped.
        if (event.source != "vastVideo") {
            return
        }
        val progressStatus = DaroVideoProgressEventContract.progressStatus(event.name)
            ?: return
        // add returns false for a status already present, so a repeated event is reported only
        // once.
        if (!reportedProgressStatuses.add(progressStatus)) {
            return
        }
        // The timestamp is taken when the event arrives, before the report is dispatched.
        val clientEventTimestamp = DaroVideoProgressEventContract.clientEventTimestamp()
        // The report runs on the main dispatcher in a fresh scope that is not tied to this
        // controller, so destroy does not cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            VideoProgressReportCoroutine(
                controller = this@DaroFullscreenLifecycleController,
                progressStatus = progressStatus,
                clientEventTimestamp = clientEventTimestamp
            ).run()
        }
    }

    fun recordVideoStarted() {
        // Reward-side callbacks require rewardCallbacksEnabled. For interstitials this defaults to
        // false, so the method returns at once.
        if (!rewardCallbacksEnabled || renderFailed || closed || videoStarted) {
            return
        }
        videoStarted = true
        rewardedAdListener?.onAdVideoStarted()
    }

    fun recordVideoCompleted() {
        if (!rewardCallbacksEnabled || renderFailed || closed || videoCompleted) {
            return
        }
        // Completion implies the video started and rendered, and both are recorded first so
        // listeners see started before completed.
        recordVideoStarted()
        recordRenderSucceeded()
        videoCompleted = true
        rewardedAdListener?.onAdVideoCompleted()
    }

    fun recordRewardEarned(reward: DaroRewardItem = DaroRewardItem()) {
        if (!rewardCallbacksEnabled || renderFailed || closed || rewardEarned) {
            return
        }
        // rewardEarned is set only after an Accepted transition, so a rejected REWARD can still be
        // retried by a later call.
        val transition = dispatchEvent(DaroLifecycleEvent.REWARD)
        if (transition is DaroLifecycleTransition.Accepted) {
            rewardEarned = true
            rewardedAdListener?.onUserEarnedReward(reward)
        }
    }

    fun recordClosed() {
        if (closed) {
            return
        }
        // closed blocks all later events. Success goes to the tracker only when no render failure
        // was recorded.
        closed = true
        if (!renderFailed) {
            renderFailureTracker.recordSuccess()
        }
    }

    /**
     * Releases the tracker and the handle but leaves the flags unchanged, so later record calls
     * still follow their guards.
     */
    fun destroy() {
        renderFailureTracker.destroy()
        adHandle?.destroy()
    }

    /**
     * Stamps each event with the current clock time and returns null when the handle has no
     * lifecycle binding.
     */
    private fun dispatchEvent(event: DaroLifecycleEvent): DaroLifecycleTransition? =
        lifecycleBinding?.dispatch(event = event, at = timeProvider())
}
