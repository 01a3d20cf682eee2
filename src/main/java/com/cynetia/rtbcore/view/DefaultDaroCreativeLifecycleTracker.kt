/*
 * Applies each lifecycle event to the creative session and, only when the session accepts it,
 * sends impression or click reports through the billing reporter.
 */
package com.cynetia.rtbcore.view

class DefaultDaroCreativeLifecycleTracker(
    private val session: DaroCreativeSession,
    private val billingReporter: DaroBillingReporter,
) : DaroCreativeLifecycleTracker {
    override fun track(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition {
        val transition = session.apply(event, at)
        if (transition is DaroLifecycleTransition.Accepted) {
            when (event) {
                // An accepted impression sends two reports, impression first and then the billing
                // notice, both with the session's context.
                DaroLifecycleEvent.IMPRESSION -> {
                    billingReporter.reportImpression(session.context)
                    billingReporter.fireBillingNotice(session.context)
                }
                DaroLifecycleEvent.CLICK -> billingReporter.reportClick(session.context)
                else -> Unit
            }
        }
        return transition
    }
}
