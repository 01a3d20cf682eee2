/*
 * Checks the repository's banner bid call against the mock server of AdServerTestBase: the shape
 * of the POST it sends, the fields of the bid it selects from a 200 reply, and the DaroAdError
 * that each kind of failed answer becomes. Each test sets bidResponse before it calls
 * requestBanner, and takeRequest then reads what the server received.
 */
package droom.daro.ad.repository

import droom.daro.ad.AdServerTestBase
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.repository.model.BannerAdResult
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
internal class DaroRemoteRepositoryBidTest : AdServerTestBase() {

    @Test
    fun `banner request round trip selects the response's bid`() {
        bidResponse = bidBody(burl = "https://billing.example/burl?p=1")

        val result = requestBanner() as BannerAdResult.Success

        // The request made by requestBanner above; nothing else has been sent in this test.
        val request = takeRequest()!!
        assertEquals("POST", request.method)
        assertEquals("/bid", request.path)
        assertFalse(request.getHeader("User-Agent").isNullOrBlank())
        val body = request.json()
        val imp = body["imp"]!!.jsonArray[0].jsonObject
        assertEquals("unit-1", imp["adUnitId"]!!.jsonPrimitive.content)
        assertEquals(320, imp["banner"]!!.jsonObject["w"]!!.jsonPrimitive.int)
        assertEquals(Locale.getDefault().language, body["device"]!!.jsonObject["language"]!!.jsonPrimitive.content)

        val selected = result.selectedBid
        assertEquals("<div>ad</div>", selected.bid.adMarkup)
        // The bid's burl is kept as the candidate's billingNoticeUrl.
        assertEquals("https://billing.example/burl?p=1", selected.candidate.billingNoticeUrl)
        with(selected.adInfo) {
            assertEquals(1.25, bidPrice, 0.0)
            assertEquals("bid-1", bidId)
            assertEquals("imp-1", impId)
            assertEquals("creative-1", bidAdId)
            assertEquals("USD", bidCurrency)
            assertEquals("bidder-x", bidderName)
        }
    }

    @Test
    fun `each kind of failed answer maps to its ad error`() {
        // A 500 and an unparsable 200 are both INVALID_RESPONSE, only the dropped connection is
        // NETWORK_ERROR, and a bid whose markup is only a space counts as no fill, like a 204.
        val cases = listOf(
            MockResponse().setResponseCode(204) to DaroAdError.NO_FILL,
            MockResponse().setResponseCode(500).setBody("boom") to DaroAdError.INVALID_RESPONSE,
            MockResponse().setResponseCode(200).setBody("not json") to DaroAdError.INVALID_RESPONSE,
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) to DaroAdError.NETWORK_ERROR,
            bidBody(adMarkup = " ") to DaroAdError.NO_FILL,
        )
        for ((response, expected) in cases) {
            bidResponse = response
            // The response is named in the assertion message, so a failing case can be told apart.
            assertEquals("answer $response", BannerAdResult.Error(expected), requestBanner())
        }
    }

    @Test
    fun `a request the builder refuses is an internal error and is never sent`() {
        val sentBefore = server.requestCount

        // A blank ad unit id is refused before any network call, so the server's request count
        // stays the same.
        assertEquals(BannerAdResult.Error(DaroAdError.INTERNAL_ERROR), requestBanner(adUnitId = " "))
        assertEquals(sentBefore, server.requestCount)
    }
}
