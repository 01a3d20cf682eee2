/*
 * Drives the native ad loader end to end against a MockWebServer whose dispatcher logs every
 * request and answers /bid with whatever reply the current test has set. serve() wraps a markup in
 * a single-bid JSON reply. load() builds one loader with a recording listener and idles the main
 * looper until that listener hears a result. The tests then check the parsed fields, the assets
 * asked for in the bid request, or the impression, click and billing hits that a bound view
 * causes. setUp points the SDK at the server through the daro.baseUrl property before
 * DaroSdk.init, and tearDown calls forgetSdkRepository and clears that property.
 */
package droom.daro.ad.nativead

import droom.daro.ad.settle
import droom.daro.ad.forgetSdkRepository
import android.app.Activity
import android.os.Looper
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The native format end to end: the loader against a MockWebServer standing in for the ad server,
 * then binding, impression, click and billing notice.
 */
@RunWith(RobolectricTestRunner::class)
class DaroNativeAdTest {
    /**
     * One logged request: its encoded path and its body read as UTF-8; the method and query are
     * not kept.
     */
    private class Hit(val path: String, val body: String)

    /**
     * What load() returns: the ad handed to forNativeAd (null if none came) and the same event
     * list the listener keeps appending to, so impression and click events that come after load()
     * returns still show up in it.
     */
    private class Loaded(val ad: DaroNativeAd?, val events: MutableList<String>)

    private val server = MockWebServer()
    /**
     * Written on MockWebServer's dispatcher threads and read on the test thread, hence a
     * copy-on-write list.
     */
    private val hits = CopyOnWriteArrayList<Hit>()
    /**
     * The default 204 means no fill until serve() swaps in a bid; volatile because the dispatcher
     * thread reads it.
     */
    @Volatile private var bidReply: MockResponse = MockResponse().setResponseCode(204)

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // encodedPath drops any query, so hits are matched by bare path such as "/burl".
                val path = request.requestUrl!!.encodedPath
                // Reading the body consumes it, so this log is the only place a test can see what
                // was posted.
                hits += Hit(path, request.body.readUtf8())
                // Only /bid gets the configured reply; impression, click and burl requests all get
                // an empty 200.
                return if (path == "/bid") bidReply else MockResponse()
            }
        }
        server.start()
        /**
         * server.url("/") gives the server's base URL ending in "/", set before DaroSdk.init runs
         * below.
         */
        System.setProperty("daro.baseUrl", server.url("/").toString())
        DaroSdk.init("test-key")
    }

    @After
    fun tearDown() {
        // otherLoadFailuresReachOnlyTheListener calls this in the middle of a test to reach the
        // SDK_NOT_INITIALIZED path.
        forgetSdkRepository()
        System.clearProperty("daro.baseUrl")
        server.shutdown()
    }

    /**
     * Every typed asset in FULL_MARKUP should land in its field, and the listener should hear one
     * success and nothing else.
     */
    @Test
    fun loadsAdWithEveryFieldFromTheMarkup() {
        serve(FULL_MARKUP)

        val loaded = load()

        assertEquals(listOf("succeeded"), loaded.events)
        val ad = loaded.ad!!
        assertEquals("Headline", ad.headLine)
        assertEquals("Body text", ad.body)
        assertEquals("Install", ad.ctaText)
        assertEquals("Acme", ad.advertiser)
        // The renderer maps neither rating nor price; both come from the markup parser.
        assertEquals(4.5, ad.rating!!, 0.0)
        assertEquals("0.99 USD", ad.price)
        assertEquals("https://img.example/icon.png", ad.icon?.imageUri)
        assertEquals("https://img.example/main.png", ad.mainImage?.imageUri)
    }

    /**
     * Same values as FULL_MARKUP, but the img and data assets have no type and there is no id 13,
     * so each value can only be found by its id: 2 main image, 3 icon, 4 body, 12 call to action,
     * 14 advertiser.
     */
    @Test
    fun fieldsTheRendererCannotMapFallBackToTheParserByAssetId() {
        // Untyped data and img assets: the renderer maps them by type only, the parser by id.
        serve(
            """{"native":{"ver":"1.2","assets":[{"id":1,"title":{"text":"Headline"}},
            {"id":2,"img":{"url":"https://img.example/main.png"}},{"id":3,"img":{"url":"https://img.example/icon.png"}},
            {"id":4,"data":{"value":"Body text"}},{"id":12,"data":{"value":"Install"}},
            {"id":14,"data":{"value":"Acme"}}],"link":{"url":"https://example.com"}}}"""
        )

        val ad = load().ad!!

        assertEquals("Body text", ad.body)
        assertEquals("Install", ad.ctaText)
        assertEquals("Acme", ad.advertiser)
        assertEquals("https://img.example/icon.png", ad.icon?.imageUri)
        assertEquals("https://img.example/main.png", ad.mainImage?.imageUri)
        // No rating asset at all gives null, not the 0.0 that an unreadable rating gives.
        assertNull(ad.rating)
    }

    @Test
    fun stringWrappedAndTruncatedMarkupFromTheServerIsRepairedBeforeRendering() {
        // A JSON string holding the document with its last two closers cut off.
        serve(JSONObject.quote(FULL_MARKUP.trimEnd().dropLast(2)))

        // FULL_MARKUP ends in three closing braces, so cutting two closes only the link object and
        // leaves native and the outer object open. The adMarkup also arrives as a quoted JSON
        // string, not as the object itself.
        val loaded = load()

        assertEquals(listOf("succeeded"), loaded.events)
        assertEquals("Headline", loaded.ad!!.headLine)
        assertEquals("Install", loaded.ad.ctaText)
    }

    @Test
    fun boundAdReportsImpressionOnceAndClickOnceAndFiresTheBurlOnce() {
        serve(FULL_MARKUP)
        val loaded = load()
        // setup() takes the Activity through create, start and resume, so the view set as its
        // content below is attached to a live window.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = DaroNativeAdView(activity)
        activity.setContentView(view)

        view.setNativeAd(loaded.ad!!)
        // Waits both for the listener's impression call and for the single GET to the burl that
        // serve() pointed at this server.
        awaitUntil("impression and burl") { "impression" in loaded.events.joinToString() && count("/burl") == 1 }
        // Two clicks, yet the assertions below expect one click report and one listener call.
        view.performClick()
        view.performClick()
        awaitUntil("click") { "click" in loaded.events.joinToString() }
        // A pause before the exact counts are checked, so a duplicate report that arrives late
        // would still be counted.
        settle(300)

        // Each listener call records how many reports the server had received by then.
        assertEquals(
            listOf("succeeded", "impression after 1 report(s)", "click after 1 report(s)"),
            loaded.events,
        )
        assertEquals(1, count("/impression"))
        assertEquals(1, count("/click"))
        assertEquals(1, count("/burl"))
        // single() also fails the test if more than one impression was logged.
        val impression = hits.single { it.path == "/impression" }.body
        // imp-1 is the impressionId that serve() puts in the bid; the body is the assertion
        // message, so a failure shows all of it.
        assertTrue(impression, "adFormat=native" in impression && "impId=imp-1" in impression)
        // The burl is fired once by GET, never handed to the server with the impression.
        assertFalse(impression, "burl=" in impression)
    }

    @Test
    fun noFillIsReportedAsNoFill() {
        bidReply = MockResponse().setResponseCode(204)

        val loaded = load()

        assertEquals(listOf("failed NO_FILL"), loaded.events)
        assertNull(loaded.ad)
    }

    @Test
    fun otherLoadFailuresReachOnlyTheListener() {
        // Markup the renderer cannot use.
        serve("<div>not native</div>")
        // Plain HTML instead of a JSON native document must give PARSING_ERROR and no ad.
        load().let { assertEquals(listOf("failed PARSING_ERROR"), it.events); assertNull(it.ad) }

        // A callback that throws is a failure, and success is not reported after it.
        serve(FULL_MARKUP)
        // A throw from the app's forNativeAd callback is expected under the same PARSING_ERROR
        // code as bad markup.
        assertEquals(listOf("failed PARSING_ERROR"), load(onAd = { error("app bug") }).events)

        // Without DaroSdk.init nothing is requested.
        forgetSdkRepository()
        // Comparing the hit count before and after shows that the uninitialised load sent no
        // request at all.
        val requestsBefore = hits.size
        load().let { assertEquals(listOf("failed SDK_NOT_INITIALIZED"), it.events); assertNull(it.ad) }
        assertEquals(requestsBefore, hits.size)
    }

    @Test
    fun videoAssetIsRequestedAndRenderedOnlyWithVideoRendering() {
        serve(
            """{"native":{"ver":"1.2","assets":[{"id":1,"title":{"text":"Headline"}},
            {"id":5,"video":{"vasttag":"<VAST version=\"4.0\"></VAST>"}}],"link":{"url":"https://example.com"}}}"""
        )

        // Two loads of the same reply, so requested[0] is the image-only bid request and
        // requested[1] the video one, in the order the hits were logged.
        val imageOnly = load()
        val video = load(video = true)

        val requested = hits.filter { it.path == "/bid" }.map(::requestedAssets)
        // Without video, the request asks for these eight asset ids in this order; with video, id
        // 5 is appended last and carries a video object.
        assertEquals(listOf(1, 2, 3, 4, 12, 13, 6, 14), requested[0].map { it.getInt("id") })
        assertEquals(listOf(1, 2, 3, 4, 12, 13, 6, 14, 5), requested[1].map { it.getInt("id") })
        assertTrue(requested[1].last().has("video"))
        // The reply holds a video asset in both loads, so null here means the image-only loader
        // leaves it out.
        assertNull(imageOnly.ad!!.media)
        assertEquals("<VAST version=\"4.0\"></VAST>", video.ad!!.media?.data)
    }

    /**
     * Makes the next /bid answer a 200 JSON reply with one bid. Its burl points back at this
     * server, so the billing GET is logged as a /burl hit, and its impressionId imp-1 is what the
     * impression report is checked against.
     */
    private fun serve(adMarkup: String) {
        val bid = JSONObject()
            .put("id", "b1").put("impressionId", "imp-1").put("adMarkup", adMarkup)
            .put("bidAdId", "cr1").put("bidCurrency", "USD").put("bidPrice", 1.2)
            .put("bidderName", "x").put("burl", server.url("/burl").toString())
        bidReply = MockResponse()
            .setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("id", "r1").put("bids", JSONArray().put(bid)).toString())
    }

    /**
     * Builds and starts one loader, then blocks until the listener's first event. Each listener
     * callback writes down the server's /impression or /click count at that moment, which is how
     * the test checks that reports come before callbacks.
     */
    private fun load(video: Boolean = false, onAd: (DaroNativeAd) -> Unit = {}): Loaded {
        val events = CopyOnWriteArrayList<String>()
        var ad: DaroNativeAd? = null
        val listener = object : DaroAdListener {
            override fun onAdFetchSucceeded() { events += "succeeded" }
            override fun onAdFetchFailed(code: DaroAdError) { events += "failed $code" }
            override fun onAdImpression() { events += "impression after ${count("/impression")} report(s)" }
            override fun onAdClick() { events += "click after ${count("/click")} report(s)" }
        }
        val builder = DaroNativeAdLoader.Builder(RuntimeEnvironment.getApplication(), "native-unit")
            .withAdListener(listener)
            .forNativeAd { ad = it; onAd(it) }
        if (video) builder.withVideoRendering()
        builder.build().loadAd()
        // Waits only for the first event; later impression and click events join the same list.
        awaitUntil("load result") { events.isNotEmpty() }
        return Loaded(ad, events)
    }

    /** The assets of the native request posted as `imp[0].native.request` (a string or an object). */
    private fun requestedAssets(hit: Hit): List<JSONObject> {
        val request = JSONObject(hit.body).getJSONArray("imp").getJSONObject(0)
            .getJSONObject("native").get("request")
        val native = if (request is String) JSONObject(request) else request as JSONObject
        val assets = native.getJSONArray("assets")
        // Keeps the request's asset order, which the id-list assertions depend on.
        return (0 until assets.length()).map { assets.getJSONObject(it) }
    }

    /**
     * Counts every request to that exact path so far, across all steps of the current test.
     */
    private fun count(path: String) = hits.count { it.path == path }

    /**
     * Polls every 10 ms for up to 10 s. Each round first runs the tasks queued on Robolectric's
     * main looper, because listener callbacks and view work posted there run only when it is
     * idled. On timeout the message lists every path the server saw.
     */
    private fun awaitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what; server saw ${hits.map { it.path }}")
            Thread.sleep(10)
        }
    }


    /**
     * Each asset carries both its id and its OpenRTB native type (img 3 main and 1 icon; data 2
     * description, 12 call to action, 3 rating, 6 price, 1 sponsored), so typed and id-based
     * mapping agree on every field. The ids are the same as the eight asset ids the loader asks
     * for.
     */
    private companion object {
        const val FULL_MARKUP = """{"native":{"ver":"1.2","assets":[{"id":1,"title":{"text":"Headline"}},
            {"id":2,"img":{"type":3,"url":"https://img.example/main.png"}},
            {"id":3,"img":{"type":1,"url":"https://img.example/icon.png"}},
            {"id":4,"data":{"type":2,"value":"Body text"}},{"id":12,"data":{"type":12,"value":"Install"}},
            {"id":13,"data":{"type":3,"value":"4.5"}},{"id":6,"data":{"type":6,"value":"0.99 USD"}},
            {"id":14,"data":{"type":1,"value":"Acme"}}],"link":{"url":"https://example.com"}}}"""
    }
}
