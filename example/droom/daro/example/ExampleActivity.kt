/*
 * Hosts one of each ad format in a single activity and records every callback as a text line,
 * which ExampleRun reads to drive and check a run. onCreate initialises the SDK in test mode and
 * sets its privacy signals. It then lays out a banner above a native view and starts loads for
 * banner, interstitial, rewarded and native ads, plus a banner request preview. Each listener
 * prefixes its lines with its format, so one log holds all formats in arrival order. The loaders,
 * views and native ad are kept in fields so a driver can show, tap and destroy them after loading.
 */
package droom.daro.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import droom.daro.ad.DaroConsentStatus
import droom.daro.ad.DaroCoppaStatus
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerAdView
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.debug.DaroHttpTrafficLogger
import droom.daro.ad.debug.DaroRtbRequestPreviewer
import droom.daro.ad.interstitial.DaroInterstitialAdLoader
import droom.daro.ad.nativead.DaroNativeAd
import droom.daro.ad.nativead.DaroNativeAdLoader
import droom.daro.ad.nativead.DaroNativeAdView
import droom.daro.ad.rewarded.DaroRewardItem
import droom.daro.ad.rewarded.DaroRewardedAdListener
import droom.daro.ad.rewarded.DaroRewardedAdLoader

/** A small host app that uses every public entry point of the SDK and prints what it hears. */
class ExampleActivity : Activity() {
    /**
     * Every line passed to say, in call order; ExampleRun polls it for fetch results, clicks and
     * the preview line.
     */
    val log = mutableListOf<String>()
    /**
     * Counts lines heard by the HTTP traffic listener set in onCreate; it is only printed, never
     * reset.
     */
    var httpLines = 0
    /**
     * These lateinit fields are set in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var banner: DaroBannerAdView
    lateinit var nativeView: DaroNativeAdView
    lateinit var interstitial: DaroInterstitialAdLoader
    lateinit var rewarded: DaroRewardedAdLoader
    /**
     * Stays null until the native load callback runs, so a native fetch that never succeeds leaves
     * it null.
     */
    var nativeAd: DaroNativeAd? = null

    private fun say(line: String) {
        log += line
        println(line)
    }

    /**
     * Builds a listener that tags each callback with format; the same listener type is handed to
     * all four formats, and the tag tells their lines apart, e.g. "[banner] onAdClick".
     */
    private fun listener(format: String) = object : DaroRewardedAdListener {
        override fun onAdFetchSucceeded() = say("[$format] onAdFetchSucceeded")
        override fun onAdFetchFailed(code: DaroAdError) = say("[$format] onAdFetchFailed $code")
        override fun onAdImpression() = say("[$format] onAdImpression")
        override fun onAdClick() = say("[$format] onAdClick")
        override fun onAdOpened() = say("[$format] onAdOpened")
        override fun onAdClosed() = say("[$format] onAdClosed")
        override fun onAdVideoStarted() = say("[$format] onAdVideoStarted")
        override fun onAdVideoCompleted() = say("[$format] onAdVideoCompleted")
        override fun onUserEarnedReward(reward: DaroRewardItem) =
            say("[$format] onUserEarnedReward type=${reward.type} amount=${reward.amount}")
    }

    /**
     * SDK init and the GDPR, CCPA and COPPA signals are all set before any ad below is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DaroSdk.init(EXAMPLE_KEY, testMode = true)
        DaroSdk.setGdpr(DaroConsentStatus.AGREE, "CONSENT-STRING")
        DaroSdk.setCcpa("1YNN")
        DaroSdk.setCoppa(DaroCoppaStatus.NOT_CHILD)
        // The traffic listener only counts lines, so httpLines measures logging volume, not a
        // number of requests.
        DaroHttpTrafficLogger.setListener { httpLines++ }

        banner = DaroBannerAdView(this).apply { setAdListener(listener("banner")) }
        nativeView = DaroNativeAdView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Both children have height 0 with weights 1 and 3, so the banner gets a quarter of
            // the height and the native view three quarters.
            addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(nativeView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3f))
        })
        banner.loadAd(BANNER_UNIT, DaroBannerType.BANNER, DaroBannerPosition.ABOVE_THE_FOLD)

        // The loadAd callbacks only log readiness; showing is left to whoever holds the loader.
        interstitial = DaroInterstitialAdLoader(this, INTERSTITIAL_UNIT, listener("interstitial"))
        interstitial.loadAd { say("[interstitial] ready to show") }
        rewarded = DaroRewardedAdLoader(this, REWARDED_UNIT, listener("rewarded"))
        rewarded.loadAd { say("[rewarded] ready to show") }

        DaroNativeAdLoader.Builder(this, NATIVE_UNIT)
            .withAdListener(listener("native"))
            .forNativeAd { ad ->
                say("[native] loaded headLine=${ad.headLine} body=${ad.body} cta=${ad.ctaText} " +
                    "icon=${ad.icon?.imageUri} mainImage=${ad.mainImage?.imageUri}")
                // Kept so the ad can be destroyed later, and bound to the view so it is displayed
                // and can be clicked.
                nativeAd = ad
                nativeView.setNativeAd(ad)
            }
            .build()
            .loadAd()

        // Requests a preview of a 320 x 50 banner request body for the banner unit; the result
        // lands in the log with the [preview] prefix that ExampleRun waits for.
        DaroRtbRequestPreviewer.previewBannerTransportBody(this, EXAMPLE_KEY, BANNER_UNIT, 320, 50) { result ->
            say("[preview] $result")
        }
    }

    companion object {
        const val EXAMPLE_KEY = "example-app-key"
        const val BANNER_UNIT = "standin-banner-320x50"
        const val INTERSTITIAL_UNIT = "standin-interstitial-video"
        const val REWARDED_UNIT = "standin-rewarded-video"
        const val NATIVE_UNIT = "standin-native"
    }
}
