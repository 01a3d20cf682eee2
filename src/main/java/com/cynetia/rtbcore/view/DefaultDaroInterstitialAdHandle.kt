/*
 * An interstitial ad handle that reads its context, format and state from one shared creative
 * session and routes every event through a tracker built over that session and the billing
 * reporter. Because the handle reads straight from the session, state changes from any event show
 * up right away. The private constructor means instances come only from the internal factory.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdFormat

class DefaultDaroInterstitialAdHandle private constructor(
    private val session: DaroCreativeSession,
    billingReporter: DaroBillingReporter,
    private val clock: () -> Long,
) : DaroInterstitialAdHandle, DaroCreativeLifecycleBinding {
    /**
     * The tracker shares this handle's session, so events from dispatch, show and destroy all move
     * the same state.
     */
    private val tracker: DaroCreativeLifecycleTracker =
        DefaultDaroCreativeLifecycleTracker(session, billingReporter)

    override val context: DaroCreativeLifecycleContext
        get() = session.context

    override val format: DaroAdFormat
        get() = session.context.format

    override val state: DaroCreativeState
        get() = session.state

    /**
     * The handle is its own binding target, so the binding hands back this object.
     */
    override val handle: DaroAdHandle
        get() = this

    override fun dispatch(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition {
        return tracker.track(event, at)
    }

    /**
     * Show is timestamped with the injected clock and drops the returned transition; callers who
     * need the outcome or their own time use dispatch.
     */
    override fun show() {
        tracker.track(DaroLifecycleEvent.RENDER_STARTED, clock())
    }

    override fun destroy() {
        tracker.track(DaroLifecycleEvent.DESTROY, clock())
    }

    companion object {
        internal fun create(
            session: DaroCreativeSession,
            billingReporter: DaroBillingReporter,
            clock: () -> Long,
        ): DaroInterstitialAdHandle {
            return DefaultDaroInterstitialAdHandle(session, billingReporter, clock)
        }
    }
}
