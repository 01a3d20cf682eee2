/*
 * Tracks one ad creative along a forward-only path, INITIAL → LOADING → LOADED → RENDERING →
 * RENDERED → IMPRESSED, driven by events passed to apply with a timestamp. apply first screens out
 * terminal states and handles EXPIRE and DESTROY, then dispatches to a per-state handler that
 * advances through transitionTo, reports a Duplicate, or rejects the event. Click and reward are
 * accepted once each without moving the state.
 */
package com.cynetia.rtbcore.view

/**
 * Default synchronous lifecycle-machine implementation of [DaroCreativeSession].
 * This machine has no internal synchronization.
 */
class DaroCreativeSessionMachine(
    override val sessionId: String,
    override val context: DaroCreativeLifecycleContext,
) : DaroCreativeSession {

    /**
     * Changes only through apply; once FAILED, EXPIRED or DESTROYED it stays there.
     */
    override var state: DaroCreativeState = DaroCreativeState.INITIAL
        private set

    /**
     * Taken from the at of the LOAD_SUCCESS that enters LOADED; null until then.
     */
    var loadedAt: Long? = null
        private set
    /**
     * Set only when RENDER_SUCCESS moves RENDERING to RENDERED, e.g. success at 400 gives
     * renderedAt = 400.
     */
    var renderedAt: Long? = null
        private set
    /**
     * Recorded when IMPRESSION arrives in RENDERED; a repeat in IMPRESSED is a Duplicate and
     * leaves it unchanged.
     */
    var impressionAt: Long? = null
        private set

    /**
     * Shared by RENDERED and IMPRESSED, so a click accepted before the impression makes any later
     * click a Duplicate.
     */
    private var clickFired = false
    private var rewardFired = false
    /**
     * Holds the at of the current apply call so transitionTo can stamp times; overwritten on every
     * call, even ignored ones.
     */
    private var pendingAt: Long = 0L

    private fun rejected(): DaroLifecycleTransition =
        DaroLifecycleTransition.Rejected(state, DaroTransitionRejection.OUT_OF_ORDER)

    /**
     * Writes the state first, then records the timestamp; the null checks keep any value already
     * set.
     */
    private fun transitionTo(next: DaroCreativeState, recordRendered: Boolean = false): DaroLifecycleTransition {
        state = next
        when (next) {
            DaroCreativeState.LOADED -> if (loadedAt == null) loadedAt = pendingAt
            DaroCreativeState.RENDERED -> if (recordRendered && renderedAt == null) renderedAt = pendingAt
            else -> {}
        }
        return DaroLifecycleTransition.Accepted(next)
    }

    private fun clickOnce(currentState: DaroCreativeState): DaroLifecycleTransition {
        return if (clickFired) {
            DaroLifecycleTransition.Duplicate(currentState)
        } else {
            clickFired = true
            DaroLifecycleTransition.Accepted(currentState)
        }
    }

    private fun rewardOnce(currentState: DaroCreativeState): DaroLifecycleTransition {
        return if (rewardFired) {
            DaroLifecycleTransition.Duplicate(currentState)
        } else {
            rewardFired = true
            DaroLifecycleTransition.Accepted(currentState)
        }
    }

    private fun isTerminal(s: DaroCreativeState): Boolean = when (s) {
        DaroCreativeState.FAILED,
        DaroCreativeState.EXPIRED,
        DaroCreativeState.DESTROYED -> true
        else -> false
    }

    override fun apply(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition {
        // Stored before the terminal check, so even an ignored event updates pendingAt.
        pendingAt = at
        if (isTerminal(state)) {
            return DaroLifecycleTransition.IgnoredAfterTerminal(state)
        }
        return when (event) {
            // EXPIRE and DESTROY bypass the per-state handlers and transitionTo, so they end any
            // live state without stamping a time.
            DaroLifecycleEvent.EXPIRE -> {
                state = DaroCreativeState.EXPIRED
                DaroLifecycleTransition.Accepted(state)
            }
            DaroLifecycleEvent.DESTROY -> {
                state = DaroCreativeState.DESTROYED
                DaroLifecycleTransition.Accepted(state)
            }
            else -> when (state) {
                // Each handler returns Duplicate for a repeat of the event that entered its state,
                // advances on the next expected event and rejects the rest, e.g. RENDER_STARTED in
                // LOADING is Rejected with OUT_OF_ORDER.
                DaroCreativeState.INITIAL -> applyInInitial(event)
                DaroCreativeState.LOADING -> applyInLoading(event)
                DaroCreativeState.LOADED -> applyInLoaded(event)
                DaroCreativeState.RENDERING -> applyInRendering(event)
                DaroCreativeState.RENDERED -> applyInRendered(event, at)
                DaroCreativeState.IMPRESSED -> applyInImpressed(event)
                DaroCreativeState.FAILED,
                DaroCreativeState.EXPIRED,
                DaroCreativeState.DESTROYED -> DaroLifecycleTransition.IgnoredAfterTerminal(state)
            }
        }
    }

    private fun applyInInitial(event: DaroLifecycleEvent): DaroLifecycleTransition = when (event) {
        DaroLifecycleEvent.LOAD_STARTED -> transitionTo(DaroCreativeState.LOADING)
        // A load failure is accepted even before LOAD_STARTED.
        DaroLifecycleEvent.LOAD_FAILED -> transitionTo(DaroCreativeState.FAILED)
        else -> rejected()
    }

    private fun applyInLoading(event: DaroLifecycleEvent): DaroLifecycleTransition = when (event) {
        DaroLifecycleEvent.LOAD_STARTED -> DaroLifecycleTransition.Duplicate(DaroCreativeState.LOADING)
        DaroLifecycleEvent.LOAD_SUCCESS -> transitionTo(DaroCreativeState.LOADED)
        DaroLifecycleEvent.LOAD_FAILED -> transitionTo(DaroCreativeState.FAILED)
        else -> rejected()
    }

    private fun applyInLoaded(event: DaroLifecycleEvent): DaroLifecycleTransition = when (event) {
        DaroLifecycleEvent.LOAD_SUCCESS -> DaroLifecycleTransition.Duplicate(DaroCreativeState.LOADED)
        DaroLifecycleEvent.RENDER_STARTED -> transitionTo(DaroCreativeState.RENDERING)
        DaroLifecycleEvent.RENDER_FAILED -> transitionTo(DaroCreativeState.FAILED)
        else -> rejected()
    }

    private fun applyInRendering(event: DaroLifecycleEvent): DaroLifecycleTransition = when (event) {
        DaroLifecycleEvent.RENDER_STARTED -> DaroLifecycleTransition.Duplicate(DaroCreativeState.RENDERING)
        DaroLifecycleEvent.RENDER_SUCCESS -> transitionTo(DaroCreativeState.RENDERED, recordRendered = true)
        DaroLifecycleEvent.RENDER_FAILED -> transitionTo(DaroCreativeState.FAILED)
        else -> rejected()
    }

    private fun applyInRendered(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition = when (event) {
        DaroLifecycleEvent.RENDER_SUCCESS -> DaroLifecycleTransition.Duplicate(DaroCreativeState.RENDERED)
        // Stamped directly from at rather than via transitionTo.
        DaroLifecycleEvent.IMPRESSION -> {
            impressionAt = at
            transitionTo(DaroCreativeState.IMPRESSED)
        }
        DaroLifecycleEvent.CLICK -> clickOnce(DaroCreativeState.RENDERED)
        DaroLifecycleEvent.REWARD -> rewardOnce(DaroCreativeState.RENDERED)
        else -> rejected()
    }

    /**
     * Once impressed, load and render events are rejected.
     */
    private fun applyInImpressed(event: DaroLifecycleEvent): DaroLifecycleTransition = when (event) {
        DaroLifecycleEvent.IMPRESSION -> DaroLifecycleTransition.Duplicate(DaroCreativeState.IMPRESSED)
        DaroLifecycleEvent.CLICK -> clickOnce(DaroCreativeState.IMPRESSED)
        DaroLifecycleEvent.REWARD -> rewardOnce(DaroCreativeState.IMPRESSED)
        else -> rejected()
    }
}
