/*
 * Loads and shows a rewarded ad against FullscreenAdServer, with RecordingListener keeping the
 * order of listener events. The bid request must mark its imp as rewarded, the reward must come
 * only after videoCompleted, and an answer that is HTML only must fail as INVALID_MARKUP.
 */
package droom.daro.ad.rewarded

import droom.daro.ad.settle
import droom.daro.ad.interstitial.FullscreenAdServer
import droom.daro.ad.interstitial.RecordingListener
import droom.daro.ad.interstitial.newActivity
import droom.daro.ad.interstitial.waitUntil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaroRewardedAdLoaderTest {
    private val server = FullscreenAdServer()
    private val listener = RecordingListener()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun rewardArrivesOnceAfterTheVideoCompletes() {
        server.respondWith(server.inlineVast())
        val loader = DaroRewardedAdLoader(newActivity(), "unit-r", listener)
        loader.loadAd()
        waitUntil(what = "load") { listener.events.isNotEmpty() }
        val imp = Json.parseToJsonElement(server.hits("bid").single().body).jsonObject["imp"]!!.jsonArray.single()
        // rwdd 1 is the OpenRTB flag for a rewarded impression.
        assertEquals(1, imp.jsonObject["rwdd"]!!.jsonPrimitive.int)

        loader.show()
        // Right after show(), the events stop at impression; completion and the reward only show
        // up after the impression report and settle() below.
        assertEquals(listOf("fetchSucceeded", "opened", "videoStarted", "impression"), listener.events)
        waitUntil(what = "impression report") { server.hits("impression").isNotEmpty() }
        settle()
        assertEquals(
            listOf("fetchSucceeded", "opened", "videoStarted", "impression", "videoCompleted", "reward:reward:1"),
            listener.events,
        )
        // The impression report names its format "rewarded".
        assertEquals("rewarded", server.hits("impression").single().form["adFormat"])
    }

    @Test
    fun htmlOnlyResponseFailsWithInvalidMarkup() {
        server.respondWith("<html><body><a href=\"https://example.com\">ad</a></body></html>")
        DaroRewardedAdLoader(newActivity(), "unit-r", listener).loadAd()

        waitUntil(what = "failure") { listener.events.isNotEmpty() }
        settle()
        // One failure event and nothing else: HTML markup with no VAST is refused for a rewarded
        // load.
        assertEquals(listOf("fetchFailed:INVALID_MARKUP"), listener.events)
    }
}
