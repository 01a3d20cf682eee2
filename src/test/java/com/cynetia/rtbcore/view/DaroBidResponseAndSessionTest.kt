/*
 * Drives a bid response through adaptation, top-candidate selection and conversion to ad info,
 * then drives creative sessions through the per-format ad handles. Each session test builds its
 * context with contextFor, which adapts a one-bid envelope for the input's format, selects that
 * bid and wraps it with the input. The handle is then cast to DaroCreativeLifecycleBinding so that
 * lifecycle events can be dispatched directly. A RecordingReporter keeps billing calls as strings
 * in call order, so the tests check both which reports fired and their sequence.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.makeDaroAdInfo
import com.cynetia.rtbcore.makeDaroBannerAdHandle
import com.cynetia.rtbcore.makeDaroBidCandidateSelector
import com.cynetia.rtbcore.makeDaroCreativeLifecycleContextFactory
import com.cynetia.rtbcore.makeDaroInterstitialAdHandle
import com.cynetia.rtbcore.makeDaroNativeAdHandle
import com.cynetia.rtbcore.makeDaroResponseAdapter
import com.cynetia.rtbcore.makeDaroRewardedAdHandle
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.view.DaroCreativeState.DESTROYED
import com.cynetia.rtbcore.view.DaroCreativeState.IMPRESSED
import com.cynetia.rtbcore.view.DaroCreativeState.INITIAL
import com.cynetia.rtbcore.view.DaroCreativeState.LOADED
import com.cynetia.rtbcore.view.DaroLifecycleEvent.CLICK
import com.cynetia.rtbcore.view.DaroLifecycleEvent.IMPRESSION
import com.cynetia.rtbcore.view.DaroLifecycleEvent.LOAD_STARTED
import com.cynetia.rtbcore.view.DaroLifecycleEvent.LOAD_SUCCESS
import com.cynetia.rtbcore.view.DaroLifecycleEvent.RENDER_STARTED
import com.cynetia.rtbcore.view.DaroLifecycleEvent.RENDER_SUCCESS
import com.cynetia.rtbcore.view.DaroLifecycleEvent.REWARD
import com.cynetia.rtbcore.view.DaroLifecycleTransition.Accepted
import com.cynetia.rtbcore.view.DaroLifecycleTransition.Duplicate
import com.cynetia.rtbcore.view.DaroLifecycleTransition.IgnoredAfterTerminal
import com.cynetia.rtbcore.view.DaroLifecycleTransition.Rejected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DaroBidResponseAndSessionTest {

    // ---- response -> candidate -> ad info ---------------------------------------------------

    @Test
    fun bidResponseIsAdaptedAndItsTopBidSelected() {
        // Two bids for the same impression: bid-1 sets every field the assertions read below,
        // while bid-2 sets only a lower price and its own currency.
        val envelope = envelope(
            DaroAdFormat.REWARDED,
            DaroRawBid(
                impressionId = "1", bidId = "bid-1", creativeId = "crid-1", price = 1.25, bidderName = "net-a",
                vastMarkup = "<VAST/>", billingNoticeUrl = BURL,
            ),
            DaroRawBid(impressionId = "1", bidId = "bid-2", price = 0.5, currency = "EUR"),
        )
        // The cast fails the test with a ClassCastException if the adapter returns NoFill or
        // Invalid instead of Adapted.
        val adapted = (makeDaroResponseAdapter().adapt(envelope) as DaroResponseAdaptResult.Adapted).response
        // Candidate ids join the envelope's request id and the bid's 1-based position, so the
        // second bid becomes req-1#2.
        assertEquals(listOf("req-1#1", "req-1#2"), adapted.candidates.map { it.candidateId })
        // A bid's own currency wins over the envelope's.
        assertEquals(listOf("USD", "EUR"), adapted.candidates.map { it.currency })

        // bid-1 is both first and higher-priced (1.25 against 0.5), so this pick holds whether
        // selection goes by order or by price; the !! turns a null selection into a test failure.
        val selected = makeDaroBidCandidateSelector().select(adapted)!!
        // The candidate carries the envelope's request and auction ids beside the bid's own
        // fields.
        with(selected.candidate) {
            assertEquals(1, rank)
            assertEquals("req-1", requestId)
            assertEquals("auction-1", auctionId)
            assertEquals("bid-1", bidId)
            // A zero delta demands the exact double.
            assertEquals(1.25, price!!, 0.0)
            assertEquals("<VAST/>", vastMarkup)
            assertEquals(BURL, billingNoticeUrl)
        }
        // Ad info drops the request-level ids and keeps the impression, rank, format, price, the
        // USD taken from the envelope, and the bid's creative id and bidder name, the latter
        // reappearing as networkName.
        assertEquals(
            DaroAdInfo(
                impressionId = "1", rank = 1, format = DaroAdFormat.REWARDED, price = 1.25, currency = "USD",
                bidId = "bid-1", creativeId = "crid-1", networkName = "net-a",
            ),
            makeDaroAdInfo(selected),
        )
    }

    @Test
    fun emptyResponseIsNoFillAndOneWithoutRequestIdIsInvalid() {
        val adapter = makeDaroResponseAdapter()
        // An envelope with no bids adapts to NoFill.
        assertEquals(DaroResponseAdaptResult.NoFill, adapter.adapt(envelope(DaroAdFormat.BANNER)))
        // A request id of only whitespace counts as missing even when a bid is present, so the
        // result is Invalid rather than Adapted.
        assertEquals(
            DaroResponseAdaptResult.Invalid(DaroResponseAdaptError.MISSING_REQUEST_ID),
            adapter.adapt(envelope(DaroAdFormat.BANNER, DaroRawBid(impressionId = "1"), requestId = " \t")),
        )
    }

    // ---- creative session through the handles -----------------------------------------------

    @Test
    fun rewardedSessionBillsImpressionAndClickOnceEach() {
        val reporter = RecordingReporter()
        val context = contextFor(REWARDED)
        // The context takes its ad unit id from the request input.
        assertEquals("unit-rewarded", context.adUnitId)
        // The factory returns null for a context of another format, hence the !!; the trailing
        // lambda always answers 0L.
        val handle = makeDaroRewardedAdHandle(context, "session-1", reporter) { 0L }!!
        val binding = handle as DaroCreativeLifecycleBinding

        // The load must start and succeed, and show() must move the handle to RENDERING, before
        // RENDER_SUCCESS lets impression events through.
        binding.dispatch(LOAD_STARTED, 1)
        binding.dispatch(LOAD_SUCCESS, 2)
        handle.show()
        assertEquals(DaroCreativeState.RENDERING, handle.state)
        binding.dispatch(RENDER_SUCCESS, 3)

        // Each event is sent twice: the first copy is accepted, the second is reported as
        // Duplicate, and the state stays IMPRESSED for clicks and rewards too.
        val transitions = listOf(IMPRESSION, IMPRESSION, CLICK, CLICK, REWARD, REWARD).map { binding.dispatch(it, 4) }
        assertEquals(
            listOf(
                Accepted(IMPRESSED), Duplicate(IMPRESSED),
                Accepted(IMPRESSED), Duplicate(IMPRESSED),
                Accepted(IMPRESSED), Duplicate(IMPRESSED),
            ),
            transitions,
        )
        // Duplicates never reach the reporter a second time. The billing notice fires right after
        // the impression and before the click, and the reward produces no reporter call. The
        // billing URL arrives with its macro text untouched.
        assertEquals(listOf("impression bid-1", "billing $BURL", "click bid-1"), reporter.calls)
    }

    @Test
    fun outOfOrderEventsAreRejectedAndNothingCountsAfterDestroy() {
        val reporter = RecordingReporter()
        val handle = makeDaroBannerAdHandle(contextFor(BANNER), "session-2", reporter) { 0L }!!
        val binding = handle as DaroCreativeLifecycleBinding

        // Before any load, both an impression and a premature LOAD_SUCCESS are rejected, and the
        // state stays INITIAL.
        assertEquals(Rejected(INITIAL, DaroTransitionRejection.OUT_OF_ORDER), binding.dispatch(IMPRESSION, 1))
        assertEquals(Rejected(INITIAL, DaroTransitionRejection.OUT_OF_ORDER), binding.dispatch(LOAD_SUCCESS, 1))
        binding.dispatch(LOAD_STARTED, 2)
        binding.dispatch(LOAD_SUCCESS, 3)
        // A creative that is loaded but not rendered still refuses impressions and clicks.
        assertEquals(Rejected(LOADED, DaroTransitionRejection.OUT_OF_ORDER), binding.dispatch(IMPRESSION, 4))
        assertEquals(Rejected(LOADED, DaroTransitionRejection.OUT_OF_ORDER), binding.dispatch(CLICK, 4))
        assertEquals(LOADED, handle.state)

        // DESTROYED is terminal: every later event is answered with IgnoredAfterTerminal instead
        // of Rejected.
        handle.destroy()
        assertEquals(DESTROYED, handle.state)
        for (event in listOf(RENDER_STARTED, RENDER_SUCCESS, IMPRESSION, CLICK)) {
            assertEquals(IgnoredAfterTerminal(DESTROYED), binding.dispatch(event, 5))
        }
        // No impression was ever accepted, so the reporter was never called.
        assertTrue(reporter.calls.isEmpty())
    }

    @Test
    fun eachHandleFactoryAcceptsOnlyItsOwnFormat() {
        val reporter = RecordingReporter()
        // All four factories share one reporter and session id, so only the context decides which
        // of them returns a handle.
        val factories: Map<DaroAdFormat, (DaroCreativeLifecycleContext) -> DaroAdHandle?> = mapOf(
            DaroAdFormat.BANNER to { makeDaroBannerAdHandle(it, "s", reporter) { 0L } },
            DaroAdFormat.NATIVE to { makeDaroNativeAdHandle(it, "s", reporter) { 0L } },
            DaroAdFormat.INTERSTITIAL to { makeDaroInterstitialAdHandle(it, "s", reporter) { 0L } },
            DaroAdFormat.REWARDED to { makeDaroRewardedAdHandle(it, "s", reporter) { 0L } },
        )
        for (input in listOf(BANNER, NATIVE, INTERSTITIAL, REWARDED)) {
            val context = contextFor(input)
            // Keeps the formats whose factory built a handle for this context; exactly the input's
            // own format must remain.
            val accepting = factories.filterValues { make -> make(context) != null }.keys
            assertEquals(setOf(input.format), accepting)
        }
    }

    // ---- fixtures ---------------------------------------------------------------------------

    private class RecordingReporter : DaroBillingReporter {
        /**
         * Calls are appended in order, so assertions check the sequence as well as the content.
         */
        val calls = mutableListOf<String>()
        override fun reportImpression(context: DaroCreativeLifecycleContext) {
            calls += "impression ${context.candidate.bidId}"
        }
        override fun reportClick(context: DaroCreativeLifecycleContext) {
            calls += "click ${context.candidate.bidId}"
        }
        override fun fireBillingNotice(context: DaroCreativeLifecycleContext) {
            calls += "billing ${context.candidate.billingNoticeUrl}"
        }
    }

    private companion object {
        /**
         * The escaped dollar keeps ${AUCTION_PRICE} as literal text instead of a Kotlin string
         * template.
         */
        const val BURL = "https://bill.example/notice?price=\${AUCTION_PRICE}"
        /**
         * Shared by the interstitial and rewarded inputs.
         */
        val SIZE = DaroAdSize(320, 480, DaroSizeUnit.DENSITY_INDEPENDENT)
        val BANNER = DaroAdRequestInput.banner("unit-banner", DaroAdSize(320, 50, DaroSizeUnit.DENSITY_INDEPENDENT))
        val NATIVE = DaroAdRequestInput.native(
            "unit-native",
            DaroNativeRequestSpec(assets = listOf(DaroNativeAssetSpec(1, kind = DaroNativeAssetKind.TITLE, params = emptyMap()))),
        )
        val INTERSTITIAL = DaroAdRequestInput.interstitial("unit-inter", SIZE)
        val REWARDED = DaroAdRequestInput.rewarded("unit-rewarded", SIZE)

        /**
         * requestId follows the vararg, so callers must pass it by name; the envelope sets USD,
         * which bids without their own currency take on.
         */
        fun envelope(format: DaroAdFormat, vararg bids: DaroRawBid, requestId: String = "req-1") = DaroBidResponseEnvelope(
            requestId = requestId, auctionId = "auction-1", currency = "USD", rawBody = "{}", format = format, bids = bids.toList(),
        )

        /** Adapts a one-bid response for [input]'s format, selects it and wraps it in a context. */
        fun contextFor(input: DaroAdRequestInput): DaroCreativeLifecycleContext {
            // This bid's fixed bidId and billing URL are what RecordingReporter writes into its
            // calls.
            val bid = DaroRawBid(impressionId = "1", bidId = "bid-1", price = 1.0, billingNoticeUrl = BURL)
            val adapted = makeDaroResponseAdapter().adapt(envelope(input.format, bid)) as DaroResponseAdaptResult.Adapted
            val selected = makeDaroBidCandidateSelector().select(adapted.response)!!
            // The context id and creation time are fixed values that no assertion reads.
            return makeDaroCreativeLifecycleContextFactory().create(input, selected, "context-1", createdAt = 100L)
        }
    }
}
