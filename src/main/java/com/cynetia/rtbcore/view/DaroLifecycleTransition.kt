package com.cynetia.rtbcore.view

/**
 * Result of applying a [DaroLifecycleEvent] to [DaroCreativeState].
 */
sealed class DaroLifecycleTransition {

    /** The event was accepted; [state] is the resulting state. */
    data class Accepted(val state: DaroCreativeState) : DaroLifecycleTransition()

    /** An idempotent repeat of an already-fired event; nothing changed, safe to ignore. */
    data class Duplicate(val state: DaroCreativeState) : DaroLifecycleTransition()

    /** The session was already in a terminal state (FAILED/EXPIRED/DESTROYED); the event was ignored. */
    data class IgnoredAfterTerminal(val state: DaroCreativeState) : DaroLifecycleTransition()

    /** The event arrived out of order (e.g., RENDER_SUCCESS before LOAD_SUCCESS) and was rejected; state unchanged. */
    data class Rejected(val state: DaroCreativeState, val reason: DaroTransitionRejection) : DaroLifecycleTransition()
}
