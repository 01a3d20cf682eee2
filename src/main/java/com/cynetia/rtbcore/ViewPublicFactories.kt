package com.cynetia.rtbcore

import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.view.DaroAdInfo
import com.cynetia.rtbcore.view.DaroAdInfoMapper
import com.cynetia.rtbcore.view.DaroBannerAdHandle
import com.cynetia.rtbcore.view.DaroBidCandidateSelector
import com.cynetia.rtbcore.view.DaroBillingReporter
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContext
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContextFactory
import com.cynetia.rtbcore.view.DaroCreativeLifecycleTracker
import com.cynetia.rtbcore.view.DaroCreativeSession
import com.cynetia.rtbcore.view.DaroCreativeSessionMachine
import com.cynetia.rtbcore.view.DaroInterstitialAdHandle
import com.cynetia.rtbcore.view.DaroNativeAdHandle
import com.cynetia.rtbcore.view.DaroResponseAdapter
import com.cynetia.rtbcore.view.DaroRewardedAdHandle
import com.cynetia.rtbcore.view.DaroSelectedCandidate
import com.cynetia.rtbcore.view.DefaultDaroBannerAdHandle
import com.cynetia.rtbcore.view.DefaultDaroBidCandidateSelector
import com.cynetia.rtbcore.view.DefaultDaroCreativeLifecycleContextFactory
import com.cynetia.rtbcore.view.DefaultDaroCreativeLifecycleTracker
import com.cynetia.rtbcore.view.DefaultDaroInterstitialAdHandle
import com.cynetia.rtbcore.view.DefaultDaroNativeAdHandle
import com.cynetia.rtbcore.view.DefaultDaroResponseAdapter
import com.cynetia.rtbcore.view.DefaultDaroRewardedAdHandle

/**
 * Creates the default response adapter.
 */
fun makeDaroResponseAdapter(): DaroResponseAdapter = DefaultDaroResponseAdapter()

/**
 * Creates the default bid candidate selector.
 */
fun makeDaroBidCandidateSelector(): DaroBidCandidateSelector = DefaultDaroBidCandidateSelector()

/**
 * Builds the [DaroAdInfo] for [selected].
 */
fun makeDaroAdInfo(selected: DaroSelectedCandidate): DaroAdInfo = DaroAdInfoMapper.make(selected)

/**
 * Creates the default creative lifecycle context factory.
 */
fun makeDaroCreativeLifecycleContextFactory(): DaroCreativeLifecycleContextFactory =
    DefaultDaroCreativeLifecycleContextFactory()

/**
 * Creates a new creative session for [context], identified by [sessionId].
 */
fun makeDaroCreativeSession(
    context: DaroCreativeLifecycleContext,
    sessionId: String,
): DaroCreativeSession = DaroCreativeSessionMachine(sessionId, context)

/**
 * Creates a lifecycle tracker that records on [session] and reports billing through
 * [billingReporter].
 */
fun makeDaroCreativeLifecycleTracker(
    session: DaroCreativeSession,
    billingReporter: DaroBillingReporter,
): DaroCreativeLifecycleTracker = DefaultDaroCreativeLifecycleTracker(session, billingReporter)

/**
 * Creates a banner ad handle over a new session for [context] and [sessionId]. Returns `null`
 * when [context]'s format is not [DaroAdFormat.BANNER]. [clock] supplies the current time.
 */
public fun makeDaroBannerAdHandle(
    context: DaroCreativeLifecycleContext,
    sessionId: String,
    billingReporter: DaroBillingReporter,
    clock: () -> Long,
): DaroBannerAdHandle? =
    if (context.format == DaroAdFormat.BANNER) {
        // The session is created only after the format check passes, so a mismatched format never
        // allocates a session; each call with the same sessionId still builds a separate session.
        DefaultDaroBannerAdHandle.create(makeDaroCreativeSession(context, sessionId), billingReporter, clock)
    } else {
        // A format mismatch yields null rather than throwing, so callers must check the result
        // before using the handle.
        null
    }

/**
 * Creates a native ad handle; see [makeDaroBannerAdHandle]. Returns `null` when [context]'s
 * format is not [DaroAdFormat.NATIVE].
 */
public fun makeDaroNativeAdHandle(
    context: DaroCreativeLifecycleContext,
    sessionId: String,
    billingReporter: DaroBillingReporter,
    clock: () -> Long,
): DaroNativeAdHandle? =
    if (context.format == DaroAdFormat.NATIVE) {
        // Same ordering as the banner factory: the format gate runs before any session is made,
        // and the clock is passed through unchanged for the handle's timing.
        DefaultDaroNativeAdHandle.create(makeDaroCreativeSession(context, sessionId), billingReporter, clock)
    } else {
        // Null here means the context's format is not native; no session or tracker exists for it.
        null
    }

/**
 * Creates an interstitial ad handle; see [makeDaroBannerAdHandle]. Returns `null` when
 * [context]'s format is not [DaroAdFormat.INTERSTITIAL].
 */
public fun makeDaroInterstitialAdHandle(
    context: DaroCreativeLifecycleContext,
    sessionId: String,
    billingReporter: DaroBillingReporter,
    clock: () -> Long,
): DaroInterstitialAdHandle? =
    if (context.format == DaroAdFormat.INTERSTITIAL) {
        // The interstitial handle receives a fresh session for this context; the billing reporter
        // is shared as given, not copied by this factory.
        DefaultDaroInterstitialAdHandle.create(makeDaroCreativeSession(context, sessionId), billingReporter, clock)
    } else {
        // Null signals a non-interstitial context; the caller gets no partial handle.
        null
    }

/**
 * Creates a rewarded ad handle; see [makeDaroBannerAdHandle]. Returns `null` when [context]'s
 * format is not [DaroAdFormat.REWARDED].
 */
public fun makeDaroRewardedAdHandle(
    context: DaroCreativeLifecycleContext,
    sessionId: String,
    billingReporter: DaroBillingReporter,
    clock: () -> Long,
): DaroRewardedAdHandle? =
    if (context.format == DaroAdFormat.REWARDED) {
        // The rewarded handle gets its own session built from the context and sessionId, gated on
        // the rewarded format like the other factories.
        DefaultDaroRewardedAdHandle.create(makeDaroCreativeSession(context, sessionId), billingReporter, clock)
    } else {
        // Null when the context's format is anything other than rewarded.
        null
    }
