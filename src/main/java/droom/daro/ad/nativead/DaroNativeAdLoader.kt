/*
 * Turns a configured ad unit into a DaroNativeAd. loadAd checks that the SDK is initialized and
 * then hands the loader to LoadNativeAdJob on the main dispatcher. buildNativeAd converts a
 * successful NativeAdResult into the ad. The Builder collects the listener, the callback and the
 * render capability, and the loader exposes them as internal fields. buildNativeAd parses the
 * selected bid's markup, initializes Prebid rendering, creates a Prebid native ad and fills each
 * field from it, falling back to values extracted from the parsed markup; findVideoAssetId
 * supplies the video asset id passed to Prebid.
 */
package droom.daro.ad.nativead

import android.content.Context
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.nativead.internal.DaroNativeMarkupParser
import droom.daro.ad.nativead.internal.DaroNativeRenderCapability
import droom.daro.ad.nativead.internal.NativeResponseParser
import droom.daro.ad.repository.model.NativeAdResult
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.bid.error.AdFetchException
import droom.daro.bid.error.LoadNativeAdJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.daro.DaroPrebidRendering

class DaroNativeAdLoader internal constructor(
    internal val context: Context,
    internal val adUnitId: String,
    internal val adListener: DaroAdListener?,
    internal val callback: ((DaroNativeAd) -> Unit)?,
    internal val renderCapability: DaroNativeRenderCapability
) {
    /**
     * Read from DaroSdk on every access rather than stored, so it reflects whatever default
     * repository the SDK holds at that moment.
     */
    internal val repository get() = DaroSdk.getDefaultRepository()

    fun loadAd() {
        // Without initialization the failure goes only to the listener; with no listener set, the
        // call does nothing visible.
        if (!DaroSdk.isInitialized()) {
            adListener?.onAdFetchFailed(DaroAdError.SDK_NOT_INITIALIZED)
            return
        }
        // Runs on the main dispatcher so listener and callback calls land on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            LoadNativeAdJob(this@DaroNativeAdLoader).execute()
        }
    }

    internal fun buildNativeAd(result: NativeAdResult.Success): DaroNativeAd {
        // An empty bid list and a missing or blank adMarkup both become NO_FILL. These are thrown
        // before the try block, so they reach the caller as AdFetchException, unwrapped.
        if (result.response.bids.isEmpty()) {
            throw AdFetchException(DaroAdError.NO_FILL)
        }

        val bid = result.selectedBid
        val markup = bid.bid.adMarkup
            ?.takeIf { it.isNotBlank() }
            ?: throw AdFetchException(DaroAdError.NO_FILL)

        // Any exception from parsing or Prebid creation, including the error() below, is rethrown
        // as IllegalStateException with the original exception as its cause.
        return try {
            val parsedMarkup = DaroNativeMarkupParser.parse(markup)
            val nativeMarkup = parsedMarkup.markup
            // Rendering must be initialized before createNativeAd is called.
            DaroPrebidRenderingInitializer.ensureInitialized(context)
            // The bid price is passed in its string form, and the video asset id may be null.
            val prebidNativeAd = DaroPrebidRendering.createNativeAd(
                parsedMarkup.normalizedMarkup,
                bid.adInfo.bidPrice.toString(),
                findVideoAssetId(result)
            ) ?: error("Failed to create Prebid native ad")
            // Each text and image field takes the Prebid value when it is non-blank and otherwise
            // the one extracted from the markup; rating, price and store come only from the
            // markup, and media only from Prebid, kept when its data is non-blank.
            with(NativeResponseParser) { DaroNativeAd(
                headLine = prebidNativeAd.title?.takeIf { it.isNotBlank() } ?: nativeMarkup.extractHeadline(),
                body = prebidNativeAd.description?.takeIf { it.isNotBlank() } ?: nativeMarkup.extractBody(),
                ctaText = prebidNativeAd.callToAction?.takeIf { it.isNotBlank() } ?: nativeMarkup.extractCtaText(),
                advertiser = prebidNativeAd.sponsoredBy?.takeIf { it.isNotBlank() } ?: nativeMarkup.extractAdvertiser(),
                rating = nativeMarkup.extractRating(),
                price = nativeMarkup.extractPrice(),
                store = nativeMarkup.extractStore(),
                icon = prebidNativeAd.iconUrl?.takeIf { it.isNotBlank() }?.let { DaroNativeImage(it) }
                    ?: nativeMarkup.extractIconImage()?.let { DaroNativeImage(it.url) },
                mainImage = prebidNativeAd.imageUrl?.takeIf { it.isNotBlank() }?.let { DaroNativeImage(it) }
                    ?: nativeMarkup.extractMainImage()?.let { DaroNativeImage(it.url) },
                media = prebidNativeAd.media?.takeIf { it.data.isNotBlank() }?.let(::DaroNativeMedia),
                adListener = adListener,
                selectedBid = bid,
                prebidNativeAd = prebidNativeAd,
                repository = repository
            ) }
        } catch (e: Exception) {
            throw IllegalStateException("Failed to parse native ad response: ${e.message}", e)
        }
    }

    class Builder(
        private val context: Context,
        private val adUnitId: String
    ) {
        private var adListener: DaroAdListener? = null
        private var callback: ((DaroNativeAd) -> Unit)? = null
        /**
         * Defaults to image-only rendering; withVideoRendering switches to PREBID_VAST, and no
         * builder call switches back.
         */
        private var renderCapability: DaroNativeRenderCapability = DaroNativeRenderCapability.IMAGE_ONLY

        fun withAdListener(adListener: DaroAdListener): Builder {
            this.adListener = adListener
            return this
        }

        fun forNativeAd(callback: (DaroNativeAd) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun withVideoRendering(): Builder {
            renderCapability = DaroNativeRenderCapability.PREBID_VAST
            return this
        }

        /**
         * Each call creates a new loader from the current settings, so one builder can produce
         * several loaders.
         */
        fun build(): DaroNativeAdLoader {
            return DaroNativeAdLoader(context, adUnitId, adListener, callback, renderCapability)
        }
    }

    companion object {
        /**
         * Returns an id only when the request spec has exactly one VIDEO asset. For assets
         * IMAGE(1) and VIDEO(4) it returns 4, while zero or two VIDEO assets give null, as does a
         * missing spec or asset list.
         */
        internal fun findVideoAssetId(result: NativeAdResult.Success): Int? {
            return result.requestInput.nativeSpec
                ?.assets
                ?.filter { asset -> asset.kind == DaroNativeAssetKind.VIDEO }
                ?.singleOrNull()
                ?.id
        }
    }
}
