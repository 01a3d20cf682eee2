/*
 * A native ad handle that reads its context, format and state from one shared creative session and
 * routes events to a tracker over that session and the billing reporter. Unlike the interstitial
 * and rewarded handles it has no show, so rendering events must arrive through dispatch.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdFormat

class DefaultDaroNativeAdHandle private constructor(
    private val session: DaroCreativeSession,
    billingReporter: DaroBillingReporter,
    private val clock: () -> Long,
) : DaroNativeAdHandle, DaroCreativeLifecycleBinding {
    /**
     * Built over the same session the getters read, so tracked events and the reported state never
     * diverge.
     */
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
     * Destroy is stamped with the injected clock at call time, and its transition is not returned
     * to the caller.
     */
    override fun destroy() {
        tracker.track(DaroLifecycleEvent.DESTROY, clock())
    }

    companion object {
        internal fun create(
            session: DaroCreativeSession,
            billingReporter: DaroBillingReporter,
            clock: () -> Long,
        ): DaroNativeAdHandle {
            return DefaultDaroNativeAdHandle(session, billingReporter, clock)
        }
    }
}
