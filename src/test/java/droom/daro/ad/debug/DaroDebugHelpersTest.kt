/*
 * Checks two debug helpers against the ad server from AdServerTestBase, which also provides
 * context, requestBanner and idleUntil. DaroHttpTrafficLogger must pass request and response lines
 * to its listener only after DaroSdk.init with testMode = true, and must stop once the listener is
 * set to null. DaroRtbRequestPreviewer must build the banner transport body without init or any
 * request. It delivers the result on the main looper, and it reports refused inputs as Failure
 * codes.
 */
package droom.daro.ad.debug

import droom.daro.ad.forgetSdkRepository
import android.os.Looper
import droom.daro.ad.AdServerTestBase
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
internal class DaroDebugHelpersTest : AdServerTestBase() {

    private val lines = CopyOnWriteArrayList<String>()

    /**
     * Runs before every test, so each test's own DaroSdk.init call alone decides whether test mode
     * is on.
     */
    @Before
    fun clearSdkRepository() {
        forgetSdkRepository()
    }

    @Test
    fun `in test mode the traffic listener gets the request lines until it is removed`() {
        DaroSdk.init("app-key", testMode = true)
        DaroHttpTrafficLogger.setListener { lines += it }

        requestBanner(DaroSdk.getDefaultRepository())

        // Request lines start with "-->" and response lines with "<--". The test expects this
        // server's /bid to answer 204.
        assertTrue(lines.toString(), "--> POST ${server.url("/bid")}" in lines)
        assertTrue(lines.toString(), lines.any { it.startsWith("--> content-type=application/json") })
        assertTrue(lines.toString(), lines.any { it.startsWith("--> body[0] ") && "\"adUnitId\":\"unit-1\"" in it })
        assertTrue(lines.toString(), lines.any { it.startsWith("<-- 204 ") })

        // A null listener detaches it, so a second request must leave the line count unchanged.
        DaroHttpTrafficLogger.setListener(null)
        val heard = lines.size
        requestBanner(DaroSdk.getDefaultRepository())
        assertEquals(heard, lines.size)
    }

    @Test
    fun `outside test mode the traffic listener hears nothing`() {
        DaroSdk.init("app-key")
        DaroHttpTrafficLogger.setListener { lines += it }

        requestBanner(DaroSdk.getDefaultRepository())

        // The request itself is still made once; only the logging is off.
        assertEquals(1, server.requestCount)
        assertEquals(emptyList<String>(), lines)
    }

    /**
     * Runs the previewer for a 320-or-given-width by 50 FOOTER banner in test mode. It returns the
     * result together with whether the callback ran on the main looper.
     */
    private fun preview(adUnitId: String, width: Int): Pair<DaroRtbRequestPreviewResult, Boolean> {
        var outcome: Pair<DaroRtbRequestPreviewResult, Boolean>? = null
        DaroRtbRequestPreviewer.previewBannerTransportBody(
            context, "app-key", adUnitId, width, 50, DaroBannerPosition.FOOTER, testMode = true,
        ) { outcome = it to (Looper.myLooper() == Looper.getMainLooper()) }
        assertTrue(idleUntil { outcome != null })
        return outcome!!
    }

    @Test
    fun `the previewer gives the banner transport body without init`() {
        val (result, onMain) = preview("unit-9", 320)

        assertTrue(onMain)
        val body = Json.parseToJsonElement((result as DaroRtbRequestPreviewResult.Success).transportBody).jsonObject
        assertEquals("app-key", body["appKey"]!!.jsonPrimitive.content)
        assertEquals(1, body["test"]!!.jsonPrimitive.int)
        val imp = body["imp"]!!.jsonArray[0].jsonObject
        assertEquals("unit-9", imp["adUnitId"]!!.jsonPrimitive.content)
        val banner = imp["banner"]!!.jsonObject
        // The expected w, h and pos are 320, 50 and 5 for a FOOTER position.
        assertEquals(listOf(320, 50, 5), listOf("w", "h", "pos").map { banner[it]!!.jsonPrimitive.int })
        // Building the preview sends nothing to the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun `the previewer reports inputs the builder refuses`() {
        // A blank ad unit id and a zero width are each refused, with a code naming the bad input.
        assertEquals(DaroRtbRequestPreviewResult.Failure("INVALID_AD_UNIT_ID"), preview(" ", 320).first)
        assertEquals(DaroRtbRequestPreviewResult.Failure("INVALID_PLACEMENT_SPEC"), preview("unit-9", 0).first)
    }
}
