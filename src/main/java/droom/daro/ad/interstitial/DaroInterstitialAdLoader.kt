/*
 * Loads an interstitial bid, builds a Prebid fullscreen renderer for it, and hands the app a
 * DaroInterstitialAd only after rendering succeeds. Each loadAd call bumps a generation counter
 * and releases the previous ad. The load callback, the render listener and the timeout task each
 * compare their captured generation with it, so stale work is dropped. The renderer handle, ad
 * choice, lifecycle controller, timeout task and finished ad are shared state, and releaseAd
 * clears them together. show works only after renderSuccess has published an ad; otherwise it
 * reports NO_FILL.
 */
package droom.daro.ad.interstitial

import android.content.Context
import android.os.Handler
import android.os.Looper
import droom.daro.ad.DaroSdk
import droom.daro.ad.adchoice.DaroFullscreenAdChoice
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidRenderListener
import org.prebid.mobile.daro.DaroPrebidRendering
import org.prebid.mobile.daro.DaroPrebidTrackingEvent

/**
 * Daro 인터스티셜 광고 로더
 *
 * 전면 광고 로딩 결과를 받아 Prebid 렌더링 lifecycle을 소유.
 *
 * @param isSdkInitialized 코어 SDK 초기화 여부 provider
 * @param repositoryProvider 원격 repository provider
 * @param loaderFactory fullscreen 광고 로딩 담당 loader factory
 */
class DaroInterstitialAdLoader private constructor(
    private val context: Context,
    private val adUnitId: String,
    private val adListener: DaroAdListener,
    private val isSdkInitialized: () -> Boolean,
    private val repositoryProvider: () -> DaroRemoteRepository,
    private val loaderFactory: (Context, DaroRemoteRepository) -> DaroFullscreenAdLoader,
    private val rendererFactory: (Context, DaroPrebidRenderListener) -> DaroFullscreenRendererHandle,
    private val initialMuted: Boolean,
    private val renderLoadTimeoutMillis: Long,
) {
    /**
     * Public constructor that wires in the SDK singletons, the default fullscreen loader and a
     * Prebid-backed renderer, with the 10-second render timeout.
     */
    @JvmOverloads
    constructor(
        context: Context,
        adUnitId: String,
        adListener: DaroAdListener,
        initialMuted: Boolean = false,
    ) : this(
        context = context,
        adUnitId = adUnitId,
        adListener = adListener,
        isSdkInitialized = { DaroSdk.isInitialized() },
        repositoryProvider = { DaroSdk.getDefaultRepository() },
        loaderFactory = { loadContext, repository ->
            FullscreenAdLoader(loadContext, repository)
        },
        rendererFactory = { renderContext, listener ->
            PrebidFullscreenRendererHandle(DaroPrebidRendering.createFullscreenRenderer(renderContext, listener))
        },
        initialMuted = initialMuted,
        renderLoadTimeoutMillis = DEFAULT_RENDER_LOAD_TIMEOUT_MILLIS,
    )

    companion object {
        private const val TAG = "DaroInterstitialAdLoader"
        private const val DEFAULT_RENDER_LOAD_TIMEOUT_MILLIS = 10_000L

        // Lets tests inject SDK state, repository, loader and renderer factories, and a custom
        // timeout.
        internal fun createForTest(
            context: Context,
            adUnitId: String,
            adListener: DaroAdListener,
            isSdkInitialized: () -> Boolean,
            repositoryProvider: () -> DaroRemoteRepository,
            loaderFactory: (Context, DaroRemoteRepository) -> DaroFullscreenAdLoader,
            rendererFactory: (Context, DaroPrebidRenderListener) -> DaroFullscreenRendererHandle,
            initialMuted: Boolean = false,
            renderLoadTimeoutMillis: Long = DEFAULT_RENDER_LOAD_TIMEOUT_MILLIS,
        ): DaroInterstitialAdLoader {
            return DaroInterstitialAdLoader(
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

    private var interstitialAd: DaroInterstitialAd? = null
    private var rendererHandle: DaroFullscreenRendererHandle? = null
    private var adChoice: DaroFullscreenAdChoice? = null
    private var lifecycleController: DaroFullscreenLifecycleController? = null
    /**
     * Raised on every loadAd call; any callback holding an older value does nothing.
     */
    private var generation = 0L
    /**
     * Timeout tasks are posted to the main looper, so they must be removed through this same
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pending render timeout, kept so that success or release can cancel it.
     */
    private var renderTimeoutTask: Runnable? = null

    /**
     * Starts a new load and invalidates any earlier one. On success, onLoaded receives the ad just
     * before onAdFetchSucceeded. Every failure goes to onAdFetchFailed and does not call onLoaded.
     */
    fun loadAd(onLoaded: (DaroInterstitialAd) -> Unit = {}) {
        // The generation is raised before releaseAd. Callbacks from the old renderer that fire
        // during release then fail the generation check.
        val loadGeneration = generation + 1
        generation = loadGeneration
        releaseAd()

        if (!isSdkInitialized()) {
            adListener.onAdFetchFailed(DaroAdError.SDK_NOT_INITIALIZED)
            return
        }

        // With no activity, the load fails here, before any loader is created or any request is
        // made.
        val activity = context.fullscreenActivityOrNull()
        if (activity == null) {
            DaroLogger.error(TAG, "fullscreen load requires an active Activity context")
            adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
            return
        }

        val repository = repositoryProvider()
        // false is passed both here and to the lifecycle controller; results still flagged
        // rewarded are rejected below.
        loaderFactory(context, repository).loadAd(adUnitId, false) { result ->
            if (loadGeneration != generation) return@loadAd
            when (result) {
                is FullscreenAdLoadResult.Error -> adListener.onAdFetchFailed(result.error)
                is FullscreenAdLoadResult.Success -> {
                    if (result.rewarded) {
                        // A rewarded result is not rendered through the interstitial path and is
                        // reported as INTERNAL_ERROR.
                        adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                        return@loadAd
                    }

                    val lifecycle = DaroFullscreenLifecycleController(
                        context,
                        repository,
                        result.selectedBid,
                        false,
                        adListener,
                    )
                    // Stored before the activity check, so releaseAd destroys it on each failure
                    // path below.
                    lifecycleController = lifecycle
                    // The activity can stop being usable while the network load runs. That case is
                    // recorded as a render failure.
                    if (!activity.isUsableFullscreenActivity()) {
                        lifecycle.recordRenderFailed()
                        releaseAd()
                        adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                        return@loadAd
                    }
                    try {
                        DaroPrebidRenderingInitializer.ensureInitialized(context)
                        val renderer = rendererFactory(
                            activity,
                            object : DaroPrebidRenderListener {
                                // rendered blocks a second success. finished silences the listener
                                // after close or after a failure before rendering started.
                                // renderStarted marks that the ad has opened.
                                private var rendered = false
                                private var finished = false
                                private var renderStarted = false

                                // A callback counts only while this listener is not finished, its
                                // load is still current and a renderer is still held.
                                private fun isActive(): Boolean {
                                    return !finished && loadGeneration == generation && rendererHandle != null
                                }

                                // Records the show and calls onAdOpened. Any later renderFailed is
                                // then only logged and recorded.
                                override fun renderStarted() {
                                    if (!isActive()) return
                                    renderStarted = true
                                    lifecycle.recordShowRequested()
                                    adListener.onAdOpened()
                                }

                                override fun renderSuccess() {
                                    // Only the first success counts. It cancels the timeout so the
                                    // timeout cannot fail an ad that is already published.
                                    if (!isActive() || rendered) return
                                    rendered = true
                                    renderTimeoutTask?.let(mainHandler::removeCallbacks)
                                    renderTimeoutTask = null
                                    val handle = rendererHandle ?: return
                                    interstitialAd = DaroInterstitialAd(handle, lifecycle)
                                    interstitialAd?.let(onLoaded)
                                    adListener.onAdFetchSucceeded()
                                }

                                // Every current failure is classified, logged and recorded. Only a
                                // failure before renderStarted also finishes the listener,
                                // releases everything and reports the classified error.
                                override fun renderFailed(error: AdException) {
                                    if (!isActive()) return
                                    val classified = DaroFullscreenRenderErrors.classifyPrebid(error)
                                    DaroLogger.error(
                                        TAG,
                                        "fullscreen render failure format=interstitial ${result.renderPlan.logContext()} " +
                                            "adUnitId=$adUnitId bidderName=${result.selectedBid.adInfo.bidderName} " +
                                            "phase=${classified.phase} error=${classified.error} " +
                                            "message=${classified.message}",
                                    )
                                    lifecycle.recordRenderFailed()
                                    if (renderStarted) {
                                        // 렌더 시작 이후의 실패는 앱에 fetch 실패로 전달하지 않는다.
                                        return
                                    }
                                    // finished is set before releaseAd, so callbacks fired while
                                    // the renderer is destroyed are ignored.
                                    finished = true
                                    releaseAd()
                                    adListener.onAdFetchFailed(classified.error)
                                }

                                override fun impression() {
                                    if (!isActive()) return
                                    lifecycle.recordImpression()
                                }

                                override fun click() {
                                    if (!isActive()) return
                                    lifecycle.recordClick()
                                }

                                override fun videoCompleted() {
                                    if (!isActive()) return
                                }

                                override fun trackingEvent(event: DaroPrebidTrackingEvent) {
                                    if (!isActive()) return
                                    lifecycle.recordTrackingEvent(event)
                                }

                                // Closing reports onAdClosed and then releases everything. The
                                // loader needs another loadAd before show can work again.
                                override fun closed() {
                                    if (!isActive()) return
                                    lifecycle.recordClosed()
                                    adListener.onAdClosed()
                                    finished = true
                                    releaseAd()
                                }
                            },
                        )
                        // Set before rendering begins, so callbacks fired during renderVast or
                        // renderHtml pass isActive.
                        rendererHandle = renderer
                        // The ad choice is bound to this renderer with the bid's impression id,
                        // and releaseAd releases it.
                        adChoice = DaroFullscreenAdChoice(result.selectedBid.candidate.impressionId).also { it.bind(renderer) }
                        // Skip delay and mute are applied before renderVast or renderHtml is
                        // called.
                        renderer.setSkipDelaySeconds(result.skipTimeSeconds)
                        renderer.setInitialMuted(initialMuted)
                        // The timeout is armed before the render call, so it measures the render
                        // from its start.
                        scheduleRenderTimeout(loadGeneration, lifecycle)

                        // Both plan types pass their size and rewarded flag; only the HTML plan
                        // also carries OMID verification resources.
                        when (val renderPlan = result.renderPlan) {
                            is DaroFullscreenRenderPlan.Vast -> renderer.renderVast(
                                vastXml = renderPlan.vastXml,
                                width = renderPlan.width,
                                height = renderPlan.height,
                                rewarded = renderPlan.rewarded,
                            )

                            is DaroFullscreenRenderPlan.Html -> renderer.renderHtml(
                                html = renderPlan.html,
                                width = renderPlan.width,
                                height = renderPlan.height,
                                rewarded = renderPlan.rewarded,
                                omidVerificationResources = renderPlan.omidVerificationResources,
                            )
                        }
                    } catch (e: Exception) {
                        // An exception from initialization, renderer creation or the render calls
                        // fails the current load as INTERNAL_ERROR. A stale load just returns.
                        if (loadGeneration != generation) return@loadAd
                        lifecycle.recordRenderFailed()
                        releaseAd()
                        adListener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                    }
                }
            }
        }
    }

    /**
     * Shows with the context the loader was built with.
     */
    fun show() {
        show(context)
    }

    /**
     * With no rendered ad yet, show reports NO_FILL through onAdFetchFailed.
     */
    fun show(context: Context) {
        val ad = interstitialAd
        if (ad != null) {
            ad.show(context)
        } else {
            adListener.onAdFetchFailed(DaroAdError.NO_FILL)
        }
    }

    /**
     * Replaces any pending timeout, and a value of 0 or less disables it. When the task runs, it
     * fails the load only if the load is current, a renderer exists and no ad has been published.
     * Example: with 10_000 ms and no renderSuccess by then, everything is released and TIMEOUT is
     * reported.
     */
    private fun scheduleRenderTimeout(
        loadGeneration: Long,
        lifecycle: DaroFullscreenLifecycleController,
    ) {
        renderTimeoutTask?.let(mainHandler::removeCallbacks)
        renderTimeoutTask = null
        if (renderLoadTimeoutMillis <= 0L) return
        val task = Runnable {
            if (loadGeneration != generation) return@Runnable
            if (rendererHandle == null || interstitialAd != null) return@Runnable
            lifecycle.recordRenderFailed()
            releaseAd()
            adListener.onAdFetchFailed(DaroAdError.TIMEOUT)
        }
        renderTimeoutTask = task
        mainHandler.postDelayed(task, renderLoadTimeoutMillis)
    }

    private fun releaseAd() {
        renderTimeoutTask?.let(mainHandler::removeCallbacks)
        renderTimeoutTask = null
        adChoice?.release()
        adChoice = null
        // The fields are read into locals and nulled before anything is destroyed, so callbacks
        // fired during teardown see no handle.
        val ad = interstitialAd
        val handle = rendererHandle
        val lifecycle = lifecycleController
        interstitialAd = null
        rendererHandle = null
        lifecycleController = null
        // A published ad owns the renderer and lifecycle, and its dismiss destroys both. Otherwise
        // each one that exists is destroyed directly.
        if (ad != null) {
            ad.dismiss()
        } else {
            handle?.destroy()
            lifecycle?.destroy()
        }
    }
}
