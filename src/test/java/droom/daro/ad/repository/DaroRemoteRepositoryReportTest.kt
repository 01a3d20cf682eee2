/*
 * Exercises the repository's report calls, and the trackers and reporters built on it, against the
 * mock server of AdServerTestBase. It covers impression and click forms, the video progress and
 * render failure events posted to /event, banner billing, and tracking pings. Each test starts a
 * call through await or idleUntil, then reads what arrived with takeRequest, whose form() decodes
 * the posted fields. reportResponse sets how the server answers reports, so a test can make them
 * fail.
 */
package droom.daro.ad.repository

import droom.daro.ad.AdServerTestBase
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroRenderFailureTracker
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.repository.model.AdInfo
import droom.daro.ad.repository.model.BannerAdResult
import droom.daro.ad.util.LinkFireUtil
import droom.daro.bid.report.BillingReporter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
internal class DaroRemoteRepositoryReportTest : AdServerTestBase() {

    /**
     * The values line up with assertBidFields: creative-1 is bidAdId, imp-1 is impId, bid-1 is
     * bidId, and the last value is the burl that the impression form must carry.
     */
    private val adInfo = AdInfo("creative-1", "imp-1", "USD", "bid-1", 1.25, "bidder-x", "https://billing.example/b")

    private fun assertBidFields(form: Map<String, String>) {
        val expected = mapOf(
            "adFormat" to "banner", "adUnitId" to "unit-1", "width" to "320", "height" to "50",
            "appKey" to "app-key", "bidAdId" to "creative-1", "bidCurrency" to "USD", "bidId" to "bid-1",
            "bidPrice" to "1.25", "bidderName" to "bidder-x", "impId" to "imp-1", "os" to "android",
            "sdk" to DaroSdk.VERSION,
        )
        // Only the listed keys are compared, so extra form fields don't fail it; the price 1.25
        // must arrive as the text "1.25".
        assertEquals(expected, form.filterKeys { it in expected })
        assertFalse(form["deviceId"].isNullOrBlank())
    }

    @Test
    fun `impression and click reports send the bid's fields`() {
        val repository = newRepository()

        assertTrue(await { repository.reportImpression(context, "unit-1", DaroBannerType.BANNER, adInfo, DaroPrivacySignals()) })
        val impression = takeRequest()!!
        assertEquals("/impression", impression.path)
        val impressionForm = impression.form()
        assertBidFields(impressionForm)
        // The impression repeats the bid's burl, while the click below must leave it out.
        assertEquals("https://billing.example/b", impressionForm["burl"])

        assertTrue(await { repository.reportClick(context, "unit-1", DaroBannerType.BANNER, adInfo, DaroPrivacySignals()) })
        val click = takeRequest()!!
        assertEquals("/click", click.path)
        val clickForm = click.form()
        assertBidFields(clickForm)
        assertFalse("burl" in clickForm)
    }

    @Test
    fun `a report the server refuses or drops returns false`() {
        val repository = newRepository()

        // A dropped connection and a 500 must each make the call return false, whatever the report
        // kind.
        reportResponse = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        assertFalse(await { repository.reportClick(context, "unit-1", DaroBannerType.BANNER, adInfo, DaroPrivacySignals()) })
        reportResponse = MockResponse().setResponseCode(500)
        assertFalse(await { repository.reportImpression(context, "unit-1", DaroBannerType.BANNER, adInfo, DaroPrivacySignals()) })
    }

    @Test
    fun `video progress report sends its event name and progress status`() {
        // The timestamp must pass through unchanged as clientEventTimestamp, and "midpoint" must
        // end up inside a JSON eventProperties object.
        val sent = await {
            newRepository().reportVideoProgressEvent(
                context, "unit-v", "imp-v", "midpoint", "2024-01-02T03:04:05.678Z", DaroPrivacySignals(),
            )
        }

        assertTrue(sent)
        val request = takeRequest()!!
        assertEquals("/event", request.path)
        val form = request.form()
        assertEquals("video_ad_impression_progress", form["eventName"])
        assertEquals("""{"progress_status":"midpoint"}""", form["eventProperties"])
        assertEquals("v1", form["eventSchemaVersion"])
        assertEquals("video", form["adFormat"])
        assertEquals("unit-v", form["adUnitId"])
        assertEquals("imp-v", form["impId"])
        assertEquals("2024-01-02T03:04:05.678Z", form["clientEventTimestamp"])
    }

    @Test
    fun `a render failure is reported once per creative`() {
        // Both trackers share one reporter; only the first failure of imp-1 should reach the
        // server.
        val reporter = DaroServerAdEventReporter(context, newRepository())
        val failing = DaroRenderFailureTracker(DaroAdEventContext("unit-1", "imp-1", "banner"), reporter)
        val rendered = DaroRenderFailureTracker(DaroAdEventContext("unit-2", "imp-2", "banner"), reporter)

        assertTrue(failing.recordFailure())
        // A second failure of the same creative returns false and sends nothing.
        assertFalse(failing.recordFailure())
        rendered.recordSuccess()
        // Once recordSuccess has run, a later failure is not reported.
        assertFalse(rendered.recordFailure())

        val form = takeRequest()!!.form()
        assertEquals("ad_render_failure", form["eventName"])
        assertEquals("{}", form["eventProperties"])
        assertEquals("v1", form["eventSchemaVersion"])
        assertEquals("imp-1", form["impId"])
        assertEquals("unit-1", form["adUnitId"])
        // The timestamp must be UTC to the millisecond, in the form 2024-01-02T03:04:05.678Z.
        assertTrue(form["clientEventTimestamp"]!!.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        // Waiting 300 ms with nothing arriving shows that only one event was sent.
        assertNull(takeRequest(timeoutMs = 300))
    }

    @Test
    fun `banner billing reports the impression without burl and fires the burl once`() {
        val repository = newRepository()
        // The burl points at this server, so its GET is logged like any other request.
        bidResponse = bidBody(burl = server.url("/burl?bid=bid-1").toString())
        val selected = (requestBanner(repository) as BannerAdResult.Success).selectedBid
        // Discards the bid POST, so the next two requests are the impression and the burl.
        takeRequest() // the bid request
        val impressions = AtomicInteger()
        val reporter = BillingReporter(context, repository, DaroBannerType.BANNER, selected, object : DaroAdListener {
            override fun onAdImpression() {
                impressions.incrementAndGet()
            }
        })

        reporter.reportImpression(selected.lifecycleContext)
        reporter.fireBillingNotice(selected.lifecycleContext)

        // Three requests in all (bid, impression, burl GET), and the listener's impression
        // callback exactly once.
        assertTrue(idleUntil { impressions.get() == 1 && server.requestCount == 3 })
        // The impression POST and the burl GET may arrive in either order, so they are keyed by
        // path.
        val hits = listOf(takeRequest()!!, takeRequest()!!).associateBy { it.requestUrl!!.encodedPath }
        val impressionForm = hits.getValue("/impression").form()
        assertEquals("bid-1", impressionForm["bidId"])
        // Under BillingReporter the burl goes out as its own GET, so this impression form has
        // none, unlike the direct reportImpression call tested above.
        assertFalse("burl" in impressionForm)
        val burl = hits.getValue("/burl")
        assertEquals("GET", burl.method)
        assertEquals("/burl?bid=bid-1", burl.path)
        assertEquals(DaroSdk.USER_AGENT, burl.getHeader("User-Agent"))
        assertNull(takeRequest(timeoutMs = 300))
    }

    @Test
    fun `tracking pings release their connection for the next ping`() {
        reportResponse = MockResponse().setBody("ok")
        val url = server.url("/track/impression").toString()

        // Both pings to the same URL must succeed.
        assertTrue(await { LinkFireUtil.fireTrackingUrl(url) })
        assertTrue(await { LinkFireUtil.fireTrackingUrl(url) })

        // sequenceNumber counts requests on one connection, so 0 then 1 means the second ping
        // reused the connection that the first one released.
        assertEquals(0, takeRequest()!!.sequenceNumber)
        assertEquals(1, takeRequest()!!.sequenceNumber)
    }
}
