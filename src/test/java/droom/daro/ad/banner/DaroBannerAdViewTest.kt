/*
 * Runs DaroBannerAdView end to end under Robolectric against a local MockWebServer, which the SDK
 * reaches through the daro.baseUrl system property. The dispatcher records each request's path and
 * body in hits and numbers repeated requests per path, so bidAnswer can answer each attempt
 * differently. It also blocks on any latch found in holds, so a test can keep a report unanswered.
 * Listener callbacks are posted to the main looper, so tests poll with waitUntil, which idles that
 * looper between checks, and then assert on events. tearDown releases every hold before shutting
 * the server down, so a dispatcher still waiting returns at once rather than after its five-second
 * timeout.
 */
package droom.daro.ad.banner

import droom.daro.ad.settle
import droom.daro.ad.forgetSdkRepository
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the public banner path against a MockWebServer standing in for the ad server. */
@RunWith(RobolectricTestRunner::class)
class DaroBannerAdViewTest {
  /**
   * One received request: its encoded path, without the query, and its whole body read as UTF-8.
   */
  private class Hit(val path: String, val body: String)

  private val server = MockWebServer()
  /**
   * Every request in arrival order, appended from the server's dispatcher threads and read from
   * the test thread.
   */
  private val hits = CopyOnWriteArrayList<Hit>()
  /**
   * Listener callbacks in call order, as "success", "failed:<code>", "impression" or "click".
   */
  private val events = CopyOnWriteArrayList<String>()

  /** A path in here is answered only once its latch is released. */
  private val holds = ConcurrentHashMap<String, CountDownLatch>()

  /** Answers the n-th (1-based) bid request. */
  @Volatile private var bidAnswer: (Int) -> MockResponse = { bid(HTML) }

  /**
   * Created in setUp for each test and attached to a fresh activity, so the WebViews that
   * webViews() finds belong to this test only.
   */
  private lateinit var banner: DaroBannerAdView

  @Before
  fun setUp() {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        // The append and the count run under one lock so that the pair is atomic, which the list
        // alone does not give. Two /bid requests racing each other still get n = 1 and n = 2,
        // never 2 and 2.
        val n = synchronized(hits) {
          hits += Hit(path, request.body.readUtf8())
          hits.count { it.path == path }
        }
        // The request is already in hits while this waits, so a test can see a report arrive while
        // its answer is held back until the latch opens or five seconds pass.
        holds[path]?.await(5, TimeUnit.SECONDS)
        // Only /bid answers come from bidAnswer. Every other path, including /impression, /click,
        // /event and /burl, gets an empty 200.
        return if (path == "/bid") bidAnswer(n) else MockResponse()
      }
    }
    server.start()
    // server.url("/") yields the base URL with a trailing slash.
    System.setProperty("daro.baseUrl", server.url("/").toString())
    DaroSdk.init("app-key", false)

    // setup() drives the activity through its lifecycle up to resumed, so the banner added below
    // sits in a live view hierarchy.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    banner = DaroBannerAdView(activity)
    activity.setContentView(banner)
    banner.setAdListener(object : DaroAdListener {
      override fun onAdFetchSucceeded() { events += "success" }
      override fun onAdFetchFailed(code: DaroAdError) { events += "failed:$code" }
      override fun onAdImpression() { events += "impression" }
      override fun onAdClick() { events += "click" }
    })
  }

  @After
  fun tearDown() {
    holds.values.forEach { it.countDown() }
    forgetSdkRepository()
    System.clearProperty("daro.baseUrl")
    server.shutdown()
  }

  /**
   * The holds are registered before loadAd, so the first /impression and /click requests stay
   * unanswered until the test releases them. This proves the listener is only told after the
   * server answers.
   */
  @Test
  fun `banner renders, reports impression and click once each before telling the listener, fires burl once`() {
    val impressionHold = CountDownLatch(1).also { holds["/impression"] = it }
    val clickHold = CountDownLatch(1).also { holds["/click"] = it }

    banner.loadAd("unit-1", DaroBannerType.BANNER)
    waitUntil { "success" in events }
    // single() also fails if the load produced anything but exactly one WebView.
    val page = webViews().single()
    // The shadow records the last loadDataWithBaseURL call, so this checks that the HTML markup
    // reaches the page unchanged.
    assertEquals(HTML, shadowOf(page).lastLoadDataWithBaseURL.data)

    // The server holds the impression report: the listener must not have heard of it yet.
    waitUntil { hits("/impression").size == 1 }
    assertFalse("listener told before the report", "impression" in events)
    impressionHold.countDown()
    waitUntil { "impression" in events }
    val form = hits("/impression").single().body
    // The report is form-encoded; "imp-1" is the impressionId that bid() puts into the response.
    assertTrue(form, "impId=imp-1" in form && "adFormat=banner" in form)
    assertFalse("impression carries no burl", "burl=" in form)
    // bid() sets burl to this server's /burl, so the burl fetch shows up as a hit of its own.
    waitUntil { hits("/burl").isNotEmpty() }

    // Two taps: one click report, told only after the server answered.
    page.performClick()
    // The second tap must not add a second click report; the count of 1 below checks it.
    page.performClick()
    waitUntil { hits("/click").isNotEmpty() }
    assertFalse("listener told before the report", "click" in events)
    clickHold.countDown()
    waitUntil { "click" in events }

    settle()
    // These counts come after settle(), so a duplicate report that arrives late would still be
    // caught.
    assertEquals(1, hits("/bid").size)
    assertEquals(1, hits("/impression").size)
    assertEquals(1, hits("/click").size)
    assertEquals(1, hits("/burl").size)
    assertEquals(listOf("success", "impression", "click"), events)
  }

  /**
   * Clearing the repository undoes the init from setUp, so the load sees an uninitialised SDK.
   */
  @Test
  fun `load without DaroSdk init fails with SDK_NOT_INITIALIZED and sends nothing`() {
    forgetSdkRepository()

    banner.loadAd("unit-1", DaroBannerType.BANNER)

    settle()
    assertEquals(listOf("failed:SDK_NOT_INITIALIZED"), events)
    // The failure is decided before any request is sent, so the server records nothing at all.
    assertTrue(hits.isEmpty())
  }

  @Test
  fun `204 answer fails with NO_FILL`() {
    // A 204 carries no body, so there is no bid to render.
    bidAnswer = { MockResponse().setResponseCode(204) }

    banner.loadAd("unit-1", DaroBannerType.BANNER)

    waitUntil { events.isNotEmpty() }
    assertEquals(listOf("failed:NO_FILL"), events)
    assertTrue(webViews().isEmpty())
  }

  // The repository already maps a selected bid with blank markup to NO_FILL, so the loader's
  // INVALID_MARKUP branch (BannerAdLoadJob) cannot be reached through the public path.
  @Test
  fun `blank markup fails with NO_FILL and renders nothing`() {
    // The markup is whitespace only, not empty.
    bidAnswer = { bid("   ") }

    banner.loadAd("unit-1", DaroBannerType.BANNER)

    waitUntil { events.isNotEmpty() }
    assertEquals(listOf("failed:NO_FILL"), events)
    assertTrue(webViews().isEmpty())
  }

  @Test
  fun `VAST markup takes the VAST path and plays its media file`() {
    val media = server.url("/video.mp4").toString()
    // The media URL points at this server, which answers it with an empty 200, so the page is
    // loaded without any outside network.
    bidAnswer = { bid("<?xml version=\"1.0\"?>\n" + vast("<MediaFile type=\"video/mp4\">$media</MediaFile>")) }

    banner.loadAd("unit-1", DaroBannerType.BANNER)

    waitUntil { "success" in events }
    val data = shadowOf(webViews().single()).lastLoadDataWithBaseURL.data
    // The VAST path turns the MediaFile URL into a video element inside the HTML it loads.
    assertTrue(data, "<video src=\"$media\"" in data)
  }

  @Test
  fun `VAST render failure reports INTERNAL_ERROR and one ad_render_failure event`() {
    // The VAST has a Linear creative but no MediaFile, which is what makes rendering fail.
    bidAnswer = { bid(vast("")) }

    banner.loadAd("unit-1", DaroBannerType.BANNER)

    // The failure callback and the /event report arrive independently, so both are awaited before
    // asserting.
    waitUntil { events.isNotEmpty() && hits("/event").isNotEmpty() }
    settle()
    assertEquals(listOf("failed:INTERNAL_ERROR"), events)
    val form = hits("/event").single().body
    assertTrue(form, "eventName=ad_render_failure" in form && "impId=imp-1" in form)
    // A failed render sends no impression report.
    assertTrue(hits("/impression").isEmpty())
  }

  @Test
  fun `second load drops the first load's late result`() {
    val firstHeld = CountDownLatch(1)
    // Only the first /bid request blocks inside the dispatcher; later ones answer at once with
    // HTML.
    bidAnswer = { n ->
      if (n == 1) {
        firstHeld.await(5, TimeUnit.SECONDS)
        bid("<html><body>first</body></html>")
      } else {
        bid(HTML)
      }
    }

    banner.loadAd("unit-1", DaroBannerType.BANNER)
    // Waiting until the first bid is at the server ensures the second load starts while the first
    // is still in flight.
    waitUntil { hits("/bid").size == 1 }
    banner.loadAd("unit-1", DaroBannerType.BANNER)
    waitUntil { "success" in events }
    // Releasing the latch lets the first, stale answer arrive after the second load has succeeded;
    // it must change neither events nor the page.
    firstHeld.countDown()

    settle()
    assertEquals(1, events.count { it == "success" })
    assertTrue(events.toString(), events.none { it.startsWith("failed") })
    // The page still shows the second load's markup, not "first".
    assertEquals(HTML, shadowOf(webViews().single()).lastLoadDataWithBaseURL.data)
  }

  /**
   * Filters the recorded requests by exact encoded path, such as "/bid".
   */
  private fun hits(path: String) = hits.filter { it.path == path }

  /**
   * Depth-first walk that starts at the banner itself and collects every WebView beneath it.
   */
  private fun webViews(): List<WebView> {
    val found = mutableListOf<WebView>()
    fun walk(view: View) {
      if (view is WebView) found += view
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(banner)
    return found
  }

  /**
   * A JSON bid response with one bid whose impressionId is "imp-1" and whose burl points at this
   * server's /burl.
   */
  private fun bid(markup: String) = MockResponse()
    .setHeader("Content-Type", "application/json")
    .setBody(
      JSONObject()
        .put("id", "r1")
        .put(
          "bids",
          JSONArray().put(
            JSONObject()
              .put("id", "b1").put("impressionId", "imp-1").put("adMarkup", markup)
              .put("bidAdId", "cr1").put("bidCurrency", "USD").put("bidPrice", 1.5)
              .put("bidderName", "x").put("burl", server.url("/burl").toString()),
          ),
        )
        .toString(),
    )

  /**
   * Minimal inline VAST 3.0 with a five-second Linear creative; mediaFiles goes verbatim inside
   * MediaFiles.
   */
  private fun vast(mediaFiles: String) =
    "<VAST version=\"3.0\"><Ad id=\"a\"><InLine><Creatives><Creative><Linear>" +
      "<Duration>00:00:05</Duration><MediaFiles>$mediaFiles</MediaFiles>" +
      "</Linear></Creative></Creatives></InLine></Ad></VAST>"

  /**
   * Polls every 10 ms for up to 10 s of real time. Each round first runs whatever is queued on the
   * main looper, so callbacks posted there have landed before condition is checked.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      // On timeout the message lists the events and hit paths seen so far.
      check(System.currentTimeMillis() < deadline) { "timed out; events=$events hits=${hits.map { it.path }}" }
      Thread.sleep(10)
    }
  }

  private companion object {
    const val HTML = "<html><body>ad</body></html>"
  }
}
