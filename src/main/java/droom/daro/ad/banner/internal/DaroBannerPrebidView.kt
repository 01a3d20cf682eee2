/*
 * Hosts one banner ad inside a FrameLayout. loadAd tears down the previous ad, checks SDK
 * initialization, fetches a bid through a loader, and on success builds a lifecycle controller and
 * a renderer that draws the markup into this view. A generation counter, shared by loadAd and
 * onDetachedFromWindow, is captured per request so that results and render events from a
 * superseded load, or arriving after detach, are dropped. The render listener forwards render,
 * impression and click events to the controller and results to the ad listener.
 */
package droom.daro.ad.banner.internal

import android.content.Context
import android.widget.FrameLayout
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.bid.report.PrebidBannerRendererHandle
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidRenderListener
import org.prebid.mobile.daro.DaroPrebidRendering

/**
 * The provider and factory parameters default to the SDK singletons and the Prebid renderer, and
 * can be replaced to supply other repositories, loaders or renderers.
 */
internal class DaroBannerPrebidView(
  context: Context,
  private val isSdkInitialized: () -> Boolean = { DaroSdk.isInitialized() },
  private val repositoryProvider: () -> DaroRemoteRepository = { DaroSdk.getDefaultRepository() },
  private val loaderFactory: (Context, DaroRemoteRepository) -> DaroBannerAdLoader = { loadContext, repository ->
    BannerAdLoader(loadContext, repository)
  },
  private val rendererFactory: (
    Context,
    FrameLayout,
    DaroPrebidRenderListener,
  ) -> DaroBannerRendererHandle = { renderContext, container, listener ->
    PrebidBannerRendererHandle(
      DaroPrebidRendering.createBannerRenderer(
        renderContext,
        container,
        listener,
      ),
    )
  },
) : FrameLayout(context) {
  // Render events read this at event time, so a listener set after loadAd still hears that load's
  // later events.
  private var adListener: DaroAdListener? = null

  // Bumped on every load and detach so callbacks from an older request are ignored.
  private var generation: Long = 0
  private var rendererHandle: DaroBannerRendererHandle? = null
  private var lifecycleController: DaroBannerLifecycleController? = null

  fun setAdListener(listener: DaroAdListener) {
    adListener = listener
  }

  fun loadAd(
    adUnitId: String,
    adType: DaroBannerType,
    position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
  ) {
    // Bumping before teardown invalidates every callback captured under the previous value.
    generation += 1
    val currentGeneration = generation
    lifecycleController?.destroy()
    lifecycleController = null
    rendererHandle?.destroy()
    rendererHandle = null
    removeAllViews()

    // The old ad is already cleared here, so this failure leaves the view empty.
    if (!isSdkInitialized()) {
      adListener?.onAdFetchFailed(DaroAdError.SDK_NOT_INITIALIZED)
      return
    }

    val repository = repositoryProvider()
    // For example, load A captures 1, load B bumps the counter to 2, and A's late result is then
    // ignored by the check below.
    loaderFactory(context, repository).loadAd(adUnitId, adType, position) { result ->
      if (currentGeneration != generation) return@loadAd

      when (result) {
        is BannerAdLoadResult.Success -> {
          // The controller is given the listener current at this moment, and it becomes reachable
          // for teardown before rendering starts.
          val controller = DaroBannerLifecycleController(
            context = context,
            repository = repository,
            adType = adType,
            selectedBid = result.selectedBid,
            adListener = adListener,
          )
          lifecycleController = controller

          try {
            // Initialization, the factory and the render call all sit inside this try, so any
            // throw becomes INTERNAL_ERROR instead of escaping the loader callback.
            DaroPrebidRenderingInitializer.ensureInitialized(context)
            val handle = rendererFactory(
              context,
              this,
              object : DaroPrebidRenderListener {
                override fun renderStarted() {
                  if (currentGeneration != generation) return
                  controller.recordRenderStarted()
                }

                override fun renderSuccess() {
                  if (currentGeneration != generation) return
                  controller.recordRenderSucceeded()
                  adListener?.onAdFetchSucceeded()
                }

                override fun renderFailed(error: AdException) {
                  if (currentGeneration != generation) return
                  controller.recordRenderFailed()
                  adListener?.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                }

                override fun impression() {
                  if (currentGeneration != generation) return
                  controller.recordImpression()
                }

                override fun click() {
                  if (currentGeneration != generation) return
                  controller.recordClick()
                }

                override fun closed() {
                  if (currentGeneration != generation) return
                  adListener?.onAdClosed()
                }
              },
            )

            // The same markup field can carry VAST XML or HTML. The classifier picks the render
            // path, and both paths use the banner type's size.
            // The handle is stored before rendering, so the next load or a detach destroys it even
            // if rendering throws.
            rendererHandle = handle
            if (DaroBannerMarkupClassifier.isVastMarkup(result.htmlContent)) {
              handle.renderVast(result.htmlContent, adType.width, adType.height)
            } else {
              handle.renderHtml(result.htmlContent, adType.width, adType.height)
            }
          } catch (e: Exception) {
            // A throw can surface after a newer load or a detach, and this check keeps it from
            // being reported against that newer state.
            if (currentGeneration != generation) return@loadAd
            controller.recordRenderFailed()
            adListener?.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
          }
        }

        is BannerAdLoadResult.Error -> {
          // No controller or renderer exists for this request, so the loader's error goes straight
          // to the listener.
          adListener?.onAdFetchFailed(result.error)
        }
      }
    }
  }

  // Mirrors loadAd's teardown, so a detached view holds no renderer and every in-flight load or
  // render callback is discarded.
  override fun onDetachedFromWindow() {
    generation += 1
    lifecycleController?.destroy()
    lifecycleController = null
    rendererHandle?.destroy()
    rendererHandle = null
    removeAllViews()
    super.onDetachedFromWindow()
  }
}
