/*
 * Native ad that exposes its assets publicly and binds them to views through the wrapped Prebid
 * native ad. bindView and recordClick share one lifecycle controller, created on first use, which
 * records render, click and impression events through the repository. After destroy, every call
 * returns false or does nothing.
 */
package droom.daro.ad.nativead

import android.content.Context
import android.view.View
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.nativead.internal.DaroNativeLifecycleController
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidNativeAd
import org.prebid.mobile.daro.DaroPrebidRenderListener

public class DaroNativeAd internal constructor(
    public val headLine: String,
    public val body: String?,
    public val ctaText: String?,
    public val advertiser: String?,
    public val rating: Double?,
    public val price: String?,
    public val store: String?,
    public val icon: DaroNativeImage?,
    public val mainImage: DaroNativeImage?,
    internal val media: DaroNativeMedia?,
    internal val adListener: DaroAdListener?,
    internal val selectedBid: DaroRtbSelectedBid,
    internal val prebidNativeAd: DaroPrebidNativeAd,
    internal val repository: DaroRemoteRepository,
) {
    /**
     * Created lazily by whichever of bindView or recordClick runs first. Later bindings reuse it,
     * so all events for this ad reach one controller.
     */
    private var lifecycleController: DaroNativeLifecycleController? = null
    /**
     * Once set, bindView and recordClick return false, and unbindView and destroy return
     * immediately.
     */
    private var destroyed = false

    public fun bindView(
        container: View,
        clickableViews: List<View> = listOf(container),
    ): Boolean {
        if (destroyed) return false

        // Prebid rendering is initialised for the container's context before binding.
        DaroPrebidRenderingInitializer.ensureInitialized(container.context)
        // The controller holds the application context, so it does not keep the container's
        // context alive.
        val controller =
            lifecycleController ?: DaroNativeLifecycleController(
                context = container.context.applicationContext,
                repository = repository,
                selectedBid = selectedBid,
                adListener = adListener,
            ).also { lifecycleController = it }
        // An explicitly empty list falls back to the container. For example, passing emptyList()
        // makes the whole container clickable, as the default does.
        val clickables = clickableViews.takeIf { it.isNotEmpty() } ?: listOf(container)
        // The Boolean returned by Prebid's bind is passed back to the caller.
        return prebidNativeAd.bind(
            container = container,
            clickables,
            renderListener =
                object : DaroPrebidRenderListener {
                    override fun renderStarted() {
                        controller.recordRenderStarted()
                    }

                    override fun renderSuccess() {
                        controller.recordRenderSucceeded()
                    }

                    // The exception is dropped; only the failure itself is recorded.
                    override fun renderFailed(error: AdException) {
                        controller.recordRenderFailed()
                    }

                    override fun click() {
                        controller.recordClick()
                    }

                    override fun impression() {
                        controller.recordImpression()
                    }

                    // Expiry is ignored here.
                    override fun expired() = Unit
                },
        )
    }

    /**
     * Records a click without any view binding, using the same lazy controller creation as
     * bindView.
     */
    internal fun recordClick(context: Context): Boolean {
        if (destroyed) return false
        DaroPrebidRenderingInitializer.ensureInitialized(context)
        val controller =
            lifecycleController ?: DaroNativeLifecycleController(
                context = context.applicationContext,
                repository = repository,
                selectedBid = selectedBid,
                adListener = adListener,
            ).also { lifecycleController = it }
        // Returns the controller's own result for the click.
        return controller.recordClick()
    }

    /**
     * The flag is set first, so a second call does nothing. Media, the Prebid ad and the
     * controller are then released in that order.
     */
    public fun destroy() {
        if (destroyed) return
        destroyed = true
        media?.destroy()
        prebidNativeAd.destroy()
        lifecycleController?.destroy()
        lifecycleController = null
    }

    /**
     * Unbinds the views but keeps the controller, and destroyed stays false, so bindView can
     * attach the ad again.
     */
    internal fun unbindView() {
        if (destroyed) return
        prebidNativeAd.unbind()
    }
}
