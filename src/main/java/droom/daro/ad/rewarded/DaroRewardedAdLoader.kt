/*
 * Loads a rewarded ad for one ad unit and drives its rendering. It checks SDK initialization and
 * the Activity, gets a bid from a fullscreen loader, and accepts only a rewarded VAST plan whose
 * primary creative is video. It then renders through a handle tied to a lifecycle controller. The
 * ad counts as loaded only when renderSuccess fires, which builds a DaroRewardedAd, calls onLoaded
 * and then onAdFetchSucceeded. A generation counter bumped by each loadAd turns callbacks and
 * timeouts from earlier loads into no-ops. releaseAd tears down whatever the current load owns.
 */
package droom.daro.ad.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import droom.daro.ad.DaroSdk
import droom.daro.ad.adchoice.DaroFullscreenAdChoice
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.interstitial.DaroFullscreenAdLoader
import droom.daro.ad.interstitial.DaroFullscreenLifecycleController
import droom.daro.ad.interstitial.DaroFullscreenRenderErrors
import droom.daro.ad.interstitial.DaroFullscreenRenderPlan
import droom.daro.ad.interstitial.DaroFullscreenRendererHandle
import droom.daro.ad.interstitial.FullscreenAdLoadResult
import droom.daro.ad.interstitial.FullscreenAdLoader
import droom.daro.ad.interstitial.PrebidFullscreenRendererHandle
import droom.daro.ad.interstitial.fullscreenActivityOrNull
import droom.daro.ad.interstitial.isUsableFullscreenActivity
import droom.daro.ad.interstitial.logContext
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidRenderListener
import org.prebid.mobile.daro.DaroPrebidRendering
import org.prebid.mobile.daro.DaroPrebidTrackingEvent

/**
 * The private primary constructor takes every dependency as a function, so the public constructors
 * can plug in SDK defaults and createForTest can supply substitutes.
 */
class DaroRewardedAdLoader private constructor(
    private val context: Context,
    private val adUnitId: String,
    private val adListener: DaroRewardedAdListener,
    private val isSdkInitialized: () -> Boolean,
    private val repositoryProvider: () -> DaroRemoteRepository,
    private val loaderFactory: (Context, DaroRemoteRepository) -> DaroFullscreenAdLoader,
    private val rendererFactory: (Context, DaroPrebidRenderListener) -> DaroFullscreenRendererHandle,
    private val initialMuted: Boolean,
    private val renderLoadTimeoutMillis: Long,
) {
    /**
     * Set only by renderSuccess. When non-null, the current load is ready to show, and releaseAd
     * dismisses through it.
     */
    private var rewardedAd: DaroRewardedAd? = null
    /**
     * Renderer for the current load. Listener callbacks treat null as released and ignore
     * themselves.
     */
    private var rendererHandle: DaroFullscreenRendererHandle? = null
    /**
     * Ad-choice element bound to the current handle. releaseAd releases it before destroying the
     * handle.
     */
    private var adChoice: DaroFullscreenAdChoice? = null
    /**
     * Controller for the current bid. releaseAd destroys it directly only when no DaroRewardedAd
     * owns it.
     */
    private var lifecycleController: DaroFullscreenLifecycleController? = null

    // Bumped on every load; callbacks from older loads are ignored.
    private var generation: Long = 0
    /**
     * Main-looper handler that runs the render timeout. All timeout scheduling and cancelling go
     * through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so the pending timeout can be removed on render success, on rescheduling, or on
     * release.
     */
    private var renderTimeoutTask: Runnable? = null

    /**
     * Defaults to unmuted playback.
     */
    constructor(
        context: Context,
        adUnitId: String,
        adListener: DaroRewardedAdListener,
    ) : this(context, adUnitId, adListener, false)

    /**
     * Wires in the SDK's initialization flag and default repository, the standard fullscreen
     * loader, a Prebid-backed renderer and the 10-second render timeout.
     */
    constructor(
        context: Context,
        adUnitId: String,
        adListener: DaroRewardedAdListener,
        initialMuted: Boolean,
    ) : this(
        context = context,
        adUnitId = adUnitId,
        adListener = adListener,
        isSdkInitialized = { DaroSdk.isInitialized() },
        repositoryProvider = { DaroSdk.getDefaultRepository() },
        loaderFactory = { loadContext, repository -> FullscreenAdLoader(loadContext, repository) },
        rendererFactory = { renderContext, listener ->
            PrebidFullscreenRendererHandle(
                DaroPrebidRendering.createFullscreenRenderer(renderContext, listener),
            )
        },
        initialMuted = initialMuted,
        renderLoadTimeoutMillis = DEFAULT_RENDER_LOAD_TIMEOUT_MILLIS,
    )

    /**
     * Starts a new load and abandons any previous one. Failures go to onAdFetchFailed. Success is
     * reported later, from renderSuccess, through onLoaded and then onAdFetchSucceeded.
     */
    fun loadAd(onLoaded: (DaroRewardedAd) -> Unit = {}) {
        // Bumping before releaseAd makes the old load's callbacks mismatch. For example, a result
        // for generation 3 arriving after a fourth loadAd returns early.
        val loadGeneration = generation + 1L
        generation = loadGeneration
        // Tears down any earlier ad, so calling loadAd again discards an unshown ad.
        releaseAd()
        if (!isSdkInitialized()) {
            adListener.onAdFetchFailed(DaroAdError.SDK_NOT_INITIALIZED)
            return
        }

        // The renderer is created on this Activity, so a context without one fails at once with
        // INTERNAL_ERROR.
        val activity: Activity? = context.fullscreenActivityOrNull()
        if (activity == null) {
            DaroLogger.error(
                "DaroRewardedAdLoader",
                "fullscreen load requires an active Activity context",
            )
            adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
            return
        }

        // One repository per load, shared by the loader and the lifecycle controller.
        val repository = repositoryProvider()
        val loader = loaderFactory(context, repository)
        // The result may arrive after another loadAd has started, hence the generation check
        // inside.
        loader.loadAd(adUnitId, rewarded = true) { result ->
            if (loadGeneration != generation) {
                return@loadAd
            }
            when (result) {
                is FullscreenAdLoadResult.Success -> {
                    // A successful but non-rewarded result is rejected before any controller
                    // exists.
                    if (!result.rewarded) {
                        adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                        return@loadAd
                    }
                    // Created before the plan checks so that each rejection below can still record
                    // a render failure against the selected bid.
                    val controller = DaroFullscreenLifecycleController(
                        context = context,
                        repository = repository,
                        selectedBid = result.selectedBid,
                        rewarded = true,
                        adListener = adListener,
                    )
                    // Stored so releaseAd can destroy it if rendering never succeeds.
                    lifecycleController = controller
                    val renderPlan = result.renderPlan
                    // Only VAST plans with a video primary creative pass. HTML plans, or VAST
                    // plans with another primary creative, fail with INVALID_MARKUP.
                    if (renderPlan !is DaroFullscreenRenderPlan.Vast ||
                        renderPlan.primary != DaroFullscreenRenderPlan.PrimaryCreative.VIDEO
                    ) {
                        controller.recordRenderFailed()
                        releaseAd()
                        adListener.onAdFetchFailed(DaroAdError.INVALID_MARKUP)
                        return@loadAd
                    }
                    // The Activity captured at load start is checked again before rendering on it.
                    if (!activity.isUsableFullscreenActivity()) {
                        controller.recordRenderFailed()
                        releaseAd()
                        adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                        return@loadAd
                    }
                    // Any exception while initializing rendering, creating the renderer or
                    // starting the render becomes INTERNAL_ERROR in the catch below.
                    try {
                        DaroPrebidRenderingInitializer.ensureInitialized(context)
                        val handle = rendererFactory(
                            activity,
                            object : DaroPrebidRenderListener {
                            // successReported blocks a repeated renderSuccess. finished stops the
                            // listener after a pre-open failure or a close. started means the ad
                            // has opened, after which render failures no longer fail the fetch.
                            private var successReported = false
                            private var finished = false
                            private var started = false

                            // Every callback is dropped once this listener has finished, once a
                            // newer load has begun, or once releaseAd has cleared the handle.
                            private fun isActive(): Boolean =
                                !finished &&
                                    isCurrentGeneration(loadGeneration) &&
                                    rendererHandle != null

                            override fun renderStarted() {
                                if (!isActive()) {
                                    return
                                }
                                // Marks the ad as open, which changes how later render failures
                                // are handled.
                                started = true
                                controller.recordShowRequested()
                                adListener.onAdOpened()
                            }

                            // Only the first success counts. It cancels the timeout and wraps the
                            // current handle and controller into the ad that show uses.
                            override fun renderSuccess() {
                                if (!isActive() || successReported) {
                                    return
                                }
                                successReported = true
                                cancelRenderLoadTimeout()
                                // Re-read because the property is mutable, even though isActive
                                // has just found it non-null.
                                val ownedHandle = rendererHandle ?: return
                                val ad = DaroRewardedAd(ownedHandle, controller)
                                rewardedAd = ad
                                onLoaded(ad)
                                adListener.onAdFetchSucceeded()
                            }

                            // Each active failure is logged with the plan, ad unit and bidder, and
                            // recorded on the controller.
                            override fun renderFailed(error: AdException) {
                                if (!isActive()) {
                                    return
                                }
                                val failure = DaroFullscreenRenderErrors.classifyPrebid(error)
                                DaroLogger.error(
                                    source = "DaroRewardedAdLoader",
                                    message = "fullscreen render failure" +
                                        " format=rewarded " +
                                        result.renderPlan.logContext() +
                                        " adUnitId=$adUnitId" +
                                        " bidderName=${result.selectedBid.adInfo.bidderName}" +
                                        " phase=${failure.phase}" +
                                        " error=${failure.error}" +
                                        " message=${failure.message}",
                                )
                                controller.recordRenderFailed()
                                // Once the ad is open, a failure is only recorded. The fetch is
                                // not failed and nothing is released.
                                if (started) {
                                    return
                                }
                                // Before opening, a failure ends this load: the listener stops,
                                // resources are released and the classified error is reported.
                                finished = true
                                releaseAd()
                                adListener.onAdFetchFailed(failure.error)
                            }

                            override fun impression() {
                                if (!isActive()) {
                                    return
                                }
                                controller.recordImpression()
                            }

                            override fun click() {
                                if (!isActive()) {
                                    return
                                }
                                controller.recordClick()
                            }

                            override fun videoCompleted() {
                                if (!isActive()) {
                                    return
                                }
                                controller.recordVideoCompleted()
                            }

                            override fun rewardEarned(type: String, amount: Int) {
                                if (!isActive()) {
                                    return
                                }
                                // The callback gives type then amount; the data class takes amount
                                // first.
                                controller.recordRewardEarned(DaroRewardItem(amount, type))
                            }

                            override fun trackingEvent(event: DaroPrebidTrackingEvent) {
                                if (!isActive()) {
                                    return
                                }
                                controller.recordTrackingEvent(event)
                            }

                            // Records and reports the close, then marks the listener finished
                            // before releaseAd so no later renderer callbacks are handled.
                            override fun closed() {
                                if (!isActive()) {
                                    return
                                }
                                controller.recordClosed()
                                adListener.onAdClosed()
                                finished = true
                                releaseAd()
                            }
                        },
                        )
                        // Must be stored before rendering starts, because isActive requires a
                        // non-null rendererHandle.
                        rendererHandle = handle
                        // The ad choice is keyed by the bid's impression id and bound to this
                        // handle. releaseAd releases it.
                        adChoice = DaroFullscreenAdChoice(result.selectedBid.candidate.impressionId).also { it.bind(handle) }
                        // Skip delay and mute state are applied before the render call.
                        handle.setSkipDelaySeconds(result.skipTimeSeconds)
                        handle.setInitialMuted(initialMuted)
                        // Armed before rendering starts. A render that never reports success
                        // therefore fails after renderLoadTimeoutMillis.
                        scheduleRenderTimeout(loadGeneration, controller)
                        when (val plan = result.renderPlan) {
                            is DaroFullscreenRenderPlan.Vast -> {
                                handle.renderVast(
                                    vastXml = plan.vastXml,
                                    width = plan.width,
                                    height = plan.height,
                                    rewarded = plan.rewarded,
                                )
                            }

                            is DaroFullscreenRenderPlan.Html -> {
                                handle.renderHtml(
                                    html = plan.html,
                                    width = plan.width,
                                    height = plan.height,
                                    rewarded = plan.rewarded,
                                    omidVerificationResources = plan.omidVerificationResources,
                                )
                            }
                        }
                    } catch (_: Exception) {
                        // A stale load's exception is swallowed. Only the current load is released
                        // and failed with INTERNAL_ERROR.
                        if (loadGeneration == generation) {
                            controller.recordRenderFailed()
                            releaseAd()
                            adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                        }
                    }
                }

                is FullscreenAdLoadResult.Error -> adListener.onAdFetchFailed(result.error)
            }
        }
    }

    /**
     * Shows on the loader's own context.
     */
    fun show() {
        show(context)
    }

    /**
     * Shows only an ad that reached renderSuccess. Otherwise the listener gets NO_FILL, for
     * example after a close or a new loadAd.
     */
    fun show(context: Context) {
        val ad = rewardedAd
        if (ad != null) {
            ad.show(context)
        } else {
            adListener.onAdFetchFailed(DaroAdError.NO_FILL)
        }
    }

    private fun isCurrentGeneration(loadGeneration: Long): Boolean = loadGeneration == generation

    /**
     * Called on render success so the pending timeout cannot fail an ad that has already loaded.
     */
    private fun cancelRenderLoadTimeout() {
        renderTimeoutTask?.let(mainHandler::removeCallbacks)
        renderTimeoutTask = null
    }

    /**
     * Replaces any pending timeout. A value of zero or less disables the timeout entirely.
     */
    private fun scheduleRenderTimeout(
        loadGeneration: Long,
        controller: DaroFullscreenLifecycleController,
    ) {
        renderTimeoutTask?.let(mainHandler::removeCallbacks)
        renderTimeoutTask = null
        if (renderLoadTimeoutMillis <= 0L) {
            return
        }
        // On firing, the task does nothing if a newer load exists, the handle is gone or the ad
        // has loaded. Otherwise it records a failure, releases the ad and reports TIMEOUT. With
        // the 10_000 ms default, a render still unconfirmed after 10 s fails.
        val task = Runnable {
            if (loadGeneration != generation ||
                rendererHandle == null ||
                rewardedAd != null
            ) {
                return@Runnable
            }
            controller.recordRenderFailed()
            releaseAd()
            adListener.onAdFetchFailed(DaroAdError.TIMEOUT)
        }
        renderTimeoutTask = task
        mainHandler.postDelayed(task, renderLoadTimeoutMillis)
    }

    /**
     * Clears all references before destroying anything, so listener callbacks raised during
     * teardown find rendererHandle null and are ignored.
     */
    private fun releaseAd() {
        renderTimeoutTask?.let(mainHandler::removeCallbacks)
        renderTimeoutTask = null
        adChoice?.release()
        adChoice = null
        val ad = rewardedAd
        val handle = rendererHandle
        val controller = lifecycleController
        rewardedAd = null
        rendererHandle = null
        lifecycleController = null
        // A loaded ad owns the handle and controller, so dismiss destroys both. Otherwise each is
        // destroyed if present, and an already-released loader does nothing.
        if (ad != null) {
            ad.dismiss()
        } else {
            handle?.destroy()
            controller?.destroy()
        }
    }

    companion object {
        /**
         * Ten seconds from arming the timeout to renderSuccess.
         */
        private const val DEFAULT_RENDER_LOAD_TIMEOUT_MILLIS = 10_000L

        /**
         * Test entry to the private constructor, using the same mute and timeout defaults as the
         * public constructors.
         */
        internal fun createForTest(
            context: Context,
            adUnitId: String,
            adListener: DaroRewardedAdListener,
            isSdkInitialized: () -> Boolean,
            repositoryProvider: () -> DaroRemoteRepository,
            loaderFactory: (Context, DaroRemoteRepository) -> DaroFullscreenAdLoader,
            rendererFactory: (Context, DaroPrebidRenderListener) -> DaroFullscreenRendererHandle,
            initialMuted: Boolean = false,
            renderLoadTimeoutMillis: Long = DEFAULT_RENDER_LOAD_TIMEOUT_MILLIS,
        ): DaroRewardedAdLoader = DaroRewardedAdLoader(
            context = context,
            adUnitId = adUnitId,
            adListener = adListener,
            isSdkInitialized = isSdkInitialized,
            repositoryProvider = repositoryProvider,
            loaderFactory = loaderFactory,
            rendererFactory = rendererFactory,
            initialMuted = initialMuted,
            renderLoadTimeoutMillis = renderLoadTimeoutMillis,
        )
    }
}
