/*
 * Shared kit for the fullscreen tests. FullscreenAdServer is a MockWebServer that records every
 * request as a Hit and serves bid and wrapper answers prepared by respondWith and inlineVast.
 * start() points the SDK at it and initialises the SDK, and stop() clears that and resets SDK
 * state through resetSdk, so each test begins clean. RecordingListener turns every callback into a
 * string for ordered assertions. The top-level helpers create activities, poll the main looper
 * with a real-time deadline, find the latest dialog and flatten a view tree.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.forgetSdkRepository
import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import droom.daro.ad.DaroSdk
import droom.daro.ad.adchoice.DaroAdChoiceConfig
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.rewarded.DaroRewardItem
import droom.daro.ad.rewarded.DaroRewardedAdListener
import droom.daro.internal.bid.privacy.DaroPrivacyState
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The ad server of the fullscreen tests: a MockWebServer that answers `bid` with [bidResponse],
 * `wrapped` with [wrappedVast], every report and `burl` with 200 and anything else with 404, and
 * records each request. [start] points the SDK at it and initialises the SDK; [stop] undoes both.
 */
internal class FullscreenAdServer {
    /**
     * path has no leading slash and no query. query is null when the request had none. form is
     * parsed from the body on first use.
     */
    class Hit(val path: String, val query: String?, val body: String) {
        val form: Map<String, String> by lazy { parseForm(body) }
    }

    private val server = MockWebServer()
    val hits = CopyOnWriteArrayList<Hit>()
    /**
     * Volatile because the test thread writes these while dispatcher threads read them. Before
     * respondWith runs, /bid answers with an empty body.
     */
    @Volatile var bidResponse: String = ""
    @Volatile var wrappedVast: String = ""

    /**
     * Ends in '/', so "${base}burl" gives the burl URL.
     */
    val base: String get() = server.url("/").toString()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The raw request target, which includes any query string.
                val target = request.path.orEmpty()
                // For example, "/wrapped?gdpr=1" gives path "wrapped" and query "gdpr=1".
                val path = target.substringBefore('?').trimStart('/')
                // With no '?', substringAfter returns the "" default, which ifEmpty then turns
                // into null.
                hits += Hit(path, target.substringAfter('?', "").ifEmpty { null }, request.body.readUtf8())
                return when (path) {
                    "bid" -> MockResponse().setHeader("Content-Type", "application/json").setBody(bidResponse)
                    "wrapped" -> MockResponse().setBody(wrappedVast)
                    "impression", "click", "event", "burl", "track", "video.mp4" -> MockResponse()
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // The base URL is set before init, and stop() clears it first, in the reverse order.
        System.setProperty("daro.baseUrl", base)
        DaroSdk.init("test-app-key")
    }

    fun stop() {
        System.clearProperty("daro.baseUrl")
        resetSdk()
        server.shutdown()
    }

    fun hits(path: String): List<Hit> = hits.filter { it.path == path }

    /** Progress statuses of the video progress events, in the order they arrived. */
    fun progressStatuses(): List<String> =
        hits("event").filter { it.form["eventName"] == "video_ad_impression_progress" }
            .map { Regex("\"progress_status\":\"(\\w+)\"").find(it.form["eventProperties"].orEmpty())!!.groupValues[1] }

    /** A response with one bid carrying [markup]; [adChoiceUrl] goes into the bid's ext. */
    fun respondWith(markup: String, adChoiceUrl: String? = null, skipTime: Int = 5) {
        // One bid with the fixed IMP_ID and a burl on this server. skipTime is always included;
        // ext only when adChoiceUrl is given.
        bidResponse = buildJsonObject {
            put("id", "r1")
            putJsonArray("bids") {
                addJsonObject {
                    put("id", "b1")
                    put("impressionId", IMP_ID)
                    put("adMarkup", markup)
                    put("bidAdId", "cr1")
                    put("bidCurrency", "USD")
                    put("bidPrice", 2.0)
                    put("bidderName", "x")
                    put("burl", "${base}burl")
                    // ext is stored as a JSON string holding the object, not as a nested object.
                    adChoiceUrl?.let { put("ext", "{\"adchoice_url\":\"$it\"}") }
                    put("skipTime", skipTime)
                }
            }
        }.toString()
    }

    /** An inline VAST 4.0 whose video lasts [durationSeconds]. */
    fun inlineVast(durationSeconds: Int = 10): String = """
        <VAST version="4.0"><Ad id="a1"><InLine><AdSystem>t</AdSystem><AdTitle>t</AdTitle>
        <Impression><![CDATA[${base}track?e=impression]]></Impression>
        <Creatives><Creative><Linear><Duration>00:00:${"%02d".format(durationSeconds)}</Duration>
        <TrackingEvents>
        ${PROGRESS.joinToString("") { "<Tracking event=\"$it\"><![CDATA[${base}track?e=$it]]></Tracking>" }}
        </TrackingEvents>
        <VideoClicks><ClickThrough><![CDATA[https://example.com/landing]]></ClickThrough></VideoClicks>
        <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360"><![CDATA[${base}video.mp4]]></MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>
    """.trimIndent()

    companion object {
        const val IMP_ID = "imp-1"
        // One Tracking element per status, each pointing at track?e=<status>, and
        // progressStatuses() is compared against this list.
        val PROGRESS = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")

        // Splits the body on '&', drops pieces without '=', and URL-decodes both sides, so '+'
        // becomes a space. A repeated key keeps its last value. For example, "a=1&b=x+y&c" gives
        // {a=1, b=x y}.
        fun parseForm(body: String): Map<String, String> =
            body.split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

        /** Forgets the SDK's repository, stored privacy values and AdChoice URLs and observers. */
        fun resetSdk() {
            // Clears the stored privacy values, which are set from outside by calls such as
            // setGdpr.
            forgetSdkRepository()
            DaroSdk.privacyState = DaroPrivacyState(null, null, null, null)
            // Reads a static field of DaroAdChoiceConfig by reflection, hence get(null). Only the
            // contents of the two collections are cleared.
            fun config(name: String) = DaroAdChoiceConfig::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
            (config("urls") as MutableMap<*, *>).clear()
            (config("observers") as MutableList<*>).clear()
        }
    }
}

/** Every callback of both listener types, as "name" or "name:detail", in arrival order. */
internal class RecordingListener : DaroRewardedAdListener {
    /**
     * Thread-safe, since callbacks and reads may happen on different threads.
     */
    val events = CopyOnWriteArrayList<String>()
    override fun onAdFetchSucceeded() { events += "fetchSucceeded" }
    override fun onAdFetchFailed(code: DaroAdError) { events += "fetchFailed:$code" }
    override fun onAdOpened() { events += "opened" }
    override fun onAdImpression() { events += "impression" }
    override fun onAdClick() { events += "click" }
    override fun onAdClosed() { events += "closed" }
    override fun onAdVideoStarted() { events += "videoStarted" }
    override fun onAdVideoCompleted() { events += "videoCompleted" }
    /**
     * The reward is recorded with its type and amount, for example "reward:coin:5".
     */
    override fun onUserEarnedReward(reward: DaroRewardItem) { events += "reward:${reward.type}:${reward.amount}" }
}

/**
 * A fresh activity driven through setup() to resumed; each call builds a new one.
 */
internal fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Idles the main looper until [done] holds, for at most [timeoutMillis] of real time (the first
 * load of a run spends a few seconds loading the HTTP and serialization classes).
 */
internal fun waitUntil(timeoutMillis: Long = 10_000, what: String = "condition", done: () -> Boolean) {
    // The deadline is real time; the looper's own clock only moves when idle or idleFor runs it.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Fails the test with the given label once the deadline has passed.
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * Robolectric's record of the most recently created dialog, or null if there is none.
 */
internal fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/**
 * Pre-order list of this view and every view beneath it, with the view itself first.
 */
internal fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } }
        ?: emptyList())
