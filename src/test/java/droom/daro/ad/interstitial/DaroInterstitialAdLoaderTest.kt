/*
 * Tests DaroInterstitialAdLoader against the FullscreenAdServer kit, which is started and stopped
 * around each test. Some tests use the real renderer for the full load, show, tap and close path,
 * for VAST wrapper macro filling and for wrapper failures. Others inject ScriptedRendererHandle
 * through createForTest, so the test calls the renderer's listener itself to check that repeated
 * callbacks report once and that a silent renderer times out. Two further tests call
 * DaroFullscreenRenderPlanner.plan and DaroFullscreenRenderErrors.classifyPrebid directly. Every
 * callback lands in RecordingListener.events as text, so outcomes are compared as ordered lists of
 * strings.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.settle
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import droom.daro.ad.DaroConsentStatus
import droom.daro.ad.DaroSdk
import droom.daro.ad.interstitial.DaroFullscreenRenderPlan.CompanionCreative
import droom.daro.ad.interstitial.DaroFullscreenRenderPlan.PrimaryCreative
import droom.daro.ad.interstitial.DaroFullscreenRenderPlanner.plan
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidRenderListener
import org.prebid.mobile.daro.DaroPrebidTrackingEvent
import org.prebid.mobile.rendering.views.interstitial.DaroFullscreenChromeView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaroInterstitialAdLoaderTest {
    /**
     * JUnit builds a new test instance per test, so each test has its own server and listener.
     */
    private val server = FullscreenAdServer()
    private val listener = RecordingListener()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun loadsShowsTapsAndClosesReportingEachStep() {
        // skipTime 5 on a 3 s video: the close control appears at 3 s.
        server.respondWith(server.inlineVast(durationSeconds = 3), skipTime = 5)
        val loader = DaroInterstitialAdLoader(newActivity(), "unit-i", listener)
        var loaded: DaroInterstitialAd? = null
        // The loadAd callback receives the loaded ad; the test keeps it only to check that it
        // arrived.
        loader.loadAd { loaded = it }
        waitUntil(what = "load") { listener.events.isNotEmpty() }
        assertEquals(listOf("fetchSucceeded"), listener.events)
        assertNotNull(loaded)
        // The interstitial bid request body must not contain the "rwdd" key.
        assertFalse(server.hits("bid").single().body.contains("\"rwdd\""))

        loader.show()
        // show() presents a Dialog, and Robolectric keeps track of the most recent one.
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        val root = dialog.window!!.decorView
        val webView = root.descendants().filterIsInstance<WebView>().single()
        // Tapping the WebView is the click that must be reported once.
        webView.performClick()
        val close = root.descendants().filterIsInstance<DaroFullscreenChromeView>().single().closeButton
        // idleFor advances the main looper's clock, so the close button is checked at 2,900 ms,
        // just before it appears, and at exactly 3,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(2_900, TimeUnit.MILLISECONDS)
        assertFalse(close.isShown)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertTrue(close.isShown)
        close.performClick()

        // Reports go out asynchronously, so this waits for the close callback, the impression,
        // click and burl hits, and at least one event per progress status.
        waitUntil(what = "reports") {
            listener.events.contains("closed") && server.hits("impression").isNotEmpty() &&
                server.hits("click").isNotEmpty() && server.hits("burl").isNotEmpty() &&
                server.progressStatuses().size >= FullscreenAdServer.PROGRESS.size
        }
        settle()
        assertFalse(dialog.isShowing)
        // The listener hears the click after the impression and closes last.
        assertEquals(listOf("fetchSucceeded", "opened", "impression", "click", "closed"), listener.events)
        val impression = server.hits("impression").single().form
        assertEquals("interstitial", impression["adFormat"])
        assertEquals(FullscreenAdServer.IMP_ID, impression["impId"])
        assertEquals(1, server.hits("click").size)
        assertEquals(1, server.hits("burl").size)
        // Compared sorted because progress events may arrive in any order.
        assertEquals(FullscreenAdServer.PROGRESS.sorted(), server.progressStatuses().sorted())
    }

    @Test
    fun resolvesMacrosInTheWrapperUrlAndEmptiesThoseWithoutValue() {
        // The consent string contains a space, which shows how values are encoded in the URL.
        DaroSdk.setGdpr(DaroConsentStatus.AGREE, "a b")
        server.wrappedVast = server.inlineVast()
        // The wrapper URL mixes plain [..] macros with percent-encoded ones in both %5B/%5d and
        // %5b/%5D casing. The expected query below shows GDPR 1, consent "a+b", an empty US
        // privacy value and lat 0, while [CACHEBUSTING] is left as written.
        server.respondWith(
            """<VAST version="4.0"><Ad><Wrapper><AdSystem>t</AdSystem>
            <VASTAdTagURI><![CDATA[${server.base}wrapped?gdpr=[GDPR]&consent=%5BGDPR_CONSENT%5d&us=%5bUS_PRIVACY%5D&lat=[LIMIT_AD_TRACKING]&cb=[CACHEBUSTING]]]></VASTAdTagURI>
            </Wrapper></Ad></VAST>""",
        )
        DaroInterstitialAdLoader(newActivity(), "unit-i", listener).loadAd()

        waitUntil(what = "load") { listener.events.isNotEmpty() }
        assertEquals(listOf("fetchSucceeded"), listener.events)
        // query is everything after '?' in the request to /wrapped.
        assertEquals("gdpr=1&consent=a+b&us=&lat=0&cb=[CACHEBUSTING]", server.hits("wrapped").single().query)
    }

    @Test
    fun failsTheLoadWhenTheRendererFailsBeforeShowing() {
        // The wrapper points at /missing, which the server answers with 404.
        server.respondWith(
            """<VAST version="4.0"><Ad><Wrapper><AdSystem>t</AdSystem>
            <VASTAdTagURI><![CDATA[${server.base}missing]]></VASTAdTagURI></Wrapper></Ad></VAST>""",
        )
        DaroInterstitialAdLoader(newActivity(), "unit-i", listener).loadAd()

        waitUntil(what = "failure") { listener.events.isNotEmpty() }
        settle()
        // A wrapper that cannot be resolved fails the load as INVALID_MARKUP, and the URL is tried
        // only once.
        assertEquals(listOf("fetchFailed:INVALID_MARKUP"), listener.events)
        assertEquals(1, server.hits("missing").size)
    }

    @Test
    fun refusesWithoutSdkActivityOrLoadedAd() {
        // An application Context, which is not an Activity, fails as INTERNAL_ERROR. show() before
        // any load fails as NO_FILL. A load after resetSdk fails as SDK_NOT_INITIALIZED. The three
        // are heard in this call order.
        DaroInterstitialAdLoader(newActivity().applicationContext, "unit-i", listener).loadAd()
        DaroInterstitialAdLoader(newActivity(), "unit-i", listener).show()
        FullscreenAdServer.resetSdk()
        DaroInterstitialAdLoader(newActivity(), "unit-i", listener).loadAd()

        settle()
        assertEquals(listOf("fetchFailed:INTERNAL_ERROR", "fetchFailed:NO_FILL", "fetchFailed:SDK_NOT_INITIALIZED"), listener.events)
        // None of the three refusals reaches the server.
        assertTrue(server.hits.isEmpty())
    }

    @Test
    fun reportsImpressionClickAndEachProgressStatusOnceWhenRepeated() {
        server.respondWith(server.inlineVast())
        val handle = ScriptedRendererHandle()
        scriptedLoader(handle).loadAd()
        waitUntil(what = "render call") { handle.rendered }

        // Plays the renderer's part: success, start, then each of impression, click and two
        // progress statuses twice.
        with(handle.listener) {
            renderSuccess()
            renderStarted()
            repeat(2) {
                impression()
                click()
                trackingEvent(DaroPrebidTrackingEvent("vastVideo", "start", 1))
                trackingEvent(DaroPrebidTrackingEvent("vastVideo", "midpoint", 1))
            }
        }
        waitUntil(what = "reports") {
            server.hits("impression").isNotEmpty() && server.hits("click").isNotEmpty() &&
                server.hits("burl").isNotEmpty() && server.progressStatuses().size >= 2
        }
        settle()
        assertEquals(listOf("fetchSucceeded", "opened", "impression", "click"), listener.events)
        // Each report is sent once even though every callback arrived twice.
        assertEquals(listOf(1, 1, 1), listOf("impression", "click", "burl").map { server.hits(it).size })
        assertEquals(listOf("midpoint", "start"), server.progressStatuses().sorted())
    }

    @Test
    fun timesOutWhenTheRendererNeverAnswers() {
        server.respondWith(server.inlineVast())
        val handle = ScriptedRendererHandle()
        // A one-second render timeout instead of the ten-second default.
        scriptedLoader(handle, renderLoadTimeoutMillis = 1_000).loadAd()
        waitUntil(what = "render call") { handle.rendered }

        // 999 ms of looper time is not enough; the next millisecond fires TIMEOUT and destroys the
        // renderer handle.
        shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS)
        assertTrue(listener.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
        assertEquals(listOf("fetchFailed:TIMEOUT"), listener.events)
        assertTrue(handle.destroyed)
    }

    @Test
    fun plansVideoCompanionHtmlAndImageMarkup() {
        // An inline VAST with a MediaFile plans as a Vast render with a VIDEO primary.
        val video = plan(server.inlineVast(), 320, 480, rewarded = false) as DaroFullscreenRenderPlan.Vast
        assertEquals(PrimaryCreative.VIDEO, video.primary)

        // A VAST whose only creative is a companion becomes an Html plan. The primary is the
        // IMAGE, no separate companion is kept, the size comes from the companion's 300 by 250,
        // and the image is wrapped in a link to its CompanionClickThrough.
        val companionOnly = plan(
            """<VAST version="4.0"><Ad><InLine><Creatives><Creative><CompanionAds>
            <Companion width="300" height="250"><StaticResource creativeType="image/png">https://cdn.example/c.png</StaticResource>
            <CompanionClickThrough>https://example.com/go</CompanionClickThrough></Companion>
            </CompanionAds></Creative></Creatives></InLine></Ad></VAST>""",
            320, 480, rewarded = false,
        ) as DaroFullscreenRenderPlan.Html
        assertEquals(PrimaryCreative.IMAGE, companionOnly.primary)
        assertEquals(CompanionCreative.NONE, companionOnly.companion)
        assertEquals(300 to 250, companionOnly.width to companionOnly.height)
        assertTrue(companionOnly.html.contains("<a href=\"https://example.com/go\"><img src=\"https://cdn.example/c.png\""))

        // Plain HTML markup passes through unchanged.
        val html = plan("<div>ad</div>", 320, 480, rewarded = false) as DaroFullscreenRenderPlan.Html
        assertEquals(PrimaryCreative.HTML to "<div>ad</div>", html.primary to html.html)

        // A bare URL, query included, is treated as an image and wrapped in an img tag.
        val image = plan("https://cdn.example/a.jpg?x=1", 320, 480, rewarded = false) as DaroFullscreenRenderPlan.Html
        assertEquals(PrimaryCreative.IMAGE, image.primary)
        assertTrue(image.html.contains("<img src=\"https://cdn.example/a.jpg?x=1\""))

        // An InLine ad with no creatives yields no plan.
        assertNull(plan("<VAST version=\"4.0\"><Ad><InLine/></Ad></VAST>", 320, 480, rewarded = false))
    }

    @Test
    fun classifiesRendererFailuresByPhase() {
        // Reduces a classification to its phase and error name for comparison.
        fun classify(message: String) = DaroFullscreenRenderErrors.classifyPrebid(AdException(message)).let { it.phase to it.error.name }
        // The phase is taken from the exception message. Wrapper, media and parse failures map to
        // INVALID_MARKUP; show failures and unrecognised messages map to INTERNAL_ERROR.
        assertEquals(
            listOf(
                DaroFullscreenRenderFailurePhase.WRAPPER_RESOLVE to "INVALID_MARKUP",
                DaroFullscreenRenderFailurePhase.MEDIA_LOAD to "INVALID_MARKUP",
                DaroFullscreenRenderFailurePhase.MARKUP_PARSE to "INVALID_MARKUP",
                DaroFullscreenRenderFailurePhase.SHOW to "INTERNAL_ERROR",
                DaroFullscreenRenderFailurePhase.UNKNOWN to "INTERNAL_ERROR",
            ),
            listOf(
                "VAST wrapper request failed: server responded with status code 404",
                "No valid media file in VAST",
                "VAST XML parsing failed: unexpected end",
                "Failed to show: fullscreen ad is not loaded",
                "something else",
            ).map(::classify),
        )
    }

    /**
     * Builds the loader from the real SDK lookups and a real FullscreenAdLoader. Its renderer
     * factory hands back the given handle after storing the render listener in it, so the test can
     * drive that listener.
     */
    private fun scriptedLoader(handle: ScriptedRendererHandle, renderLoadTimeoutMillis: Long = 10_000) =
        DaroInterstitialAdLoader.createForTest(
            context = newActivity(),
            adUnitId = "unit-i",
            adListener = listener,
            isSdkInitialized = { DaroSdk.isInitialized() },
            repositoryProvider = { DaroSdk.getDefaultRepository() },
            loaderFactory = { context, repository -> FullscreenAdLoader(context, repository) },
            rendererFactory = { _, renderListener -> handle.also { it.listener = renderListener } },
            renderLoadTimeoutMillis = renderLoadTimeoutMillis,
        )

    /** A renderer that takes the render call and does nothing more; the test calls its listener. */
    private class ScriptedRendererHandle : DaroFullscreenRendererHandle {
        // Set by the renderer factory before any render call.
        lateinit var listener: DaroPrebidRenderListener
        // Set by either render call; tests wait on it before playing callbacks.
        var rendered = false
        var destroyed = false
        override fun setSkipDelaySeconds(seconds: Int) = Unit
        override fun setInitialMuted(muted: Boolean) = Unit
        // Only records the call; nothing is rendered and no callback fires.
        override fun renderVast(vastXml: String, width: Int, height: Int, rewarded: Boolean) { rendered = true }
        override fun renderHtml(
            html: String, width: Int, height: Int, rewarded: Boolean,
            omidVerificationResources: List<DaroFullscreenRenderPlan.OmidVerificationResource>,
        ) { rendered = true }
        override fun show(context: Context) = Unit
        override fun setDialogShownListener(listener: (Dialog) -> View?) = Unit
        // Lets the timeout test check that the loader released the renderer.
        override fun destroy() { destroyed = true }
    }
}
