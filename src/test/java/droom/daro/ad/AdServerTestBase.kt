/*
 * Gives Robolectric tests a local MockWebServer as the ad server. Before each test it starts the
 * server, routes requests for /bid to bidResponse and every other path to reportResponse, and
 * publishes the server's base URL in the daro.baseUrl system property. Subclasses swap those two
 * responses, send requests through a repository, then read what arrived with takeRequest and the
 * json or form helpers. After each test the server is shut down, the property is cleared, and the
 * SDK's privacy state and logger settings are reset, so no test inherits another's setup.
 */
package droom.daro.ad

import android.content.Context
import android.os.Looper
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.ad.repository.DaroRemoteRepositoryImpl
import droom.daro.ad.repository.model.BannerAdResult
import droom.daro.internal.bid.privacy.DaroPrivacyState
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

/** A MockWebServer as the ad server (`daro.baseUrl`), and the SDK state reset after each test. */
internal abstract class AdServerTestBase {
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: MockWebServer

    /** What POST /bid answers; every other path answers [reportResponse]. */
    @Volatile protected var bidResponse: MockResponse = MockResponse().setResponseCode(204)
    /**
     * Volatile because tests write these fields while MockWebServer's own threads read them to
     * answer requests.
     */
    @Volatile protected var reportResponse: MockResponse = MockResponse().setResponseCode(200)

    @Before
    fun startAdServer() {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Matches the whole request path, so /bid with a query string would get
            // reportResponse.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/bid") bidResponse else reportResponse

            // Socket policies that act before the request is read are taken from peek().
            override fun peek(): MockResponse =
                listOf(bidResponse, reportResponse).firstOrNull { it.socketPolicy == SocketPolicy.DISCONNECT_AT_START }
                    ?: super.peek()
        }
        // The server must be started before url() can give its address.
        server.start()
        System.setProperty("daro.baseUrl", server.url("/").toString())
    }

    @After
    fun resetSdkState() {
        server.shutdown()
        System.clearProperty("daro.baseUrl")
        // Every privacy field goes back to null, so setters called in one test don't leak into the
        // next.
        DaroSdk.privacyState = DaroPrivacyState(null, null, null, null)
        DaroLogger.setHttpTrafficListener(null)
        DaroLogger.setDebugMode(false)
    }

    protected fun newRepository() = DaroRemoteRepositoryImpl("app-key")

    /**
     * Bounds each suspending call to 30 seconds; a stalled call throws a timeout instead of
     * hanging the run.
     */
    protected fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(30_000) { block() } }

    protected fun requestBanner(
        repository: DaroRemoteRepository = newRepository(),
        adUnitId: String = "unit-1",
    ): BannerAdResult = await {
        // Asks for a 320 by 50 footer banner for the given ad unit.
        repository.requestBannerAd(context, adUnitId, 320, 50, DaroBannerPosition.FOOTER)
    }

    /**
     * Returns null when nothing arrives within the timeout.
     */
    protected fun takeRequest(timeoutMs: Long = 30_000): RecordedRequest? =
        server.takeRequest(timeoutMs, TimeUnit.MILLISECONDS)

    /**
     * Reading drains the recorded body, so use json() or form() only once per request.
     */
    protected fun RecordedRequest.json(): JsonObject = Json.parseToJsonElement(body.readUtf8()).jsonObject

    /**
     * Decodes a urlencoded body: pieces are split at '&', each piece at its first '=', and both
     * halves are URL-decoded; a repeated key keeps its last value.
     */
    protected fun RecordedRequest.form(): Map<String, String> =
        body.readUtf8().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (key, value) = pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
            key to value
        }

    /** Runs the main looper until [done] holds; false after 30 s (a cold sandbox loads slowly). */
    protected fun idleUntil(done: () -> Boolean): Boolean {
        // Idles the main looper, checks done, then sleeps 10 ms, repeating until the deadline.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * adMarkup goes through JsonPrimitive, which quotes and escapes it, while burl is placed
     * between quotes as given.
     */
    protected fun bidBody(burl: String = "https://billing.example/burl", adMarkup: String = "<div>ad</div>") =
        MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(
            """{"id":"resp-1","bids":[{"id":"bid-1","impressionId":"imp-1","adMarkup":${JsonPrimitive(adMarkup)},
            |"bidAdId":"creative-1","bidCurrency":"USD","bidPrice":1.25,"bidderName":"bidder-x",
            |"burl":"$burl"}]}""".trimMargin(),
        )
}
