/*
 * A rewarded ad handle that reads its context, format and state from one shared creative session
 * and sends all events to a tracker over that session and the billing reporter. Show and destroy
 * stamp their events with the injected clock, while dispatch takes the caller's time and returns
 * the transition.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdFormat

class DefaultDaroRewardedAdHandle private constructor(
    private val session: DaroCreativeSession,
    billingReporter: DaroBillingReporter,
    private val clock: () -> Long,
) : DaroRewardedAdHandle, DaroCreativeLifecycleBinding {
    private val tracker: DaroCreativeLifecycleTracker =
        DefaultDaroCreativeLifecycleTracker(session, billingReporter)

    override val context: DaroCreativeLifecycleContext
        get() = session.context

    override val format: DaroAdFormat
        get() = session.context.format

    override val state: DaroCreativeState
        get() = session.state

    override val handle: DaroAdHandle
        get() = this

    override fun dispatch(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition {
        return tracker.track(event, at)
    }

    /**
     * Only render start is sent here, so impression and click must arrive later through dispatch
     * to reach billing.
     */
    override fun show() {
        tracker.track(DaroLifecycleEvent.RENDER_STARTED, clock())
    }

    /**
     * The returned transition is dropped, so destroy gives the caller no sign whether the session
     * accepted it.
     */
    override fun destroy() {
        tracker.track(DaroLifecycleEvent.DESTROY, clock())
    }

    companion object {
        internal fun create(
            session: DaroCreativeSession,
            billingReporter: DaroBillingReporter,
            clock: () -> Long,
        ): DaroRewardedAdHandle {
            // This internal factory is the only way to build the handle, since the constructor is
            // private.
            return DefaultDaroRewardedAdHandle(session, billingReporter, clock)
        }
    }
}
