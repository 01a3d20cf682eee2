/*
 * Wraps a creative session as a banner handle: context, format and state are read live from the
 * session, and every lifecycle event, including destroy, goes through one tracker built from that
 * session and the billing reporter.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdFormat

/** 배너 [DaroAdHandle] 기본 구현. 생애주기 추적은 [DaroCreativeLifecycleTracker]에 위임한다. */
internal class DefaultDaroBannerAdHandle private constructor(
    private val session: DaroCreativeSession,
    billingReporter: DaroBillingReporter,
    private val clock: () -> Long,
) : DaroBannerAdHandle, DaroCreativeLifecycleBinding {

    /**
     * Built once per handle, so dispatch and destroy feed the same tracker and session.
     */
    private val tracker: DaroCreativeLifecycleTracker =
        DefaultDaroCreativeLifecycleTracker(session, billingReporter)

    companion object {
        internal fun create(
            session: DaroCreativeSession,
            billingReporter: DaroBillingReporter,
            clock: () -> Long,
        ): DaroBannerAdHandle = DefaultDaroBannerAdHandle(session, billingReporter, clock)
    }

    override val context: DaroCreativeLifecycleContext get() = session.context
    override val format: DaroAdFormat get() = session.context.format
    override val state: DaroCreativeState get() = session.state
    override val handle: DaroAdHandle get() = this

    override fun dispatch(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition =
        tracker.track(event, at)

    override fun destroy() {
        // Destroy takes its timestamp from the injected clock, not from the caller.
        tracker.track(DaroLifecycleEvent.DESTROY, clock())
    }
}
