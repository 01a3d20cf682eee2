package com.cynetia.rtbcore.view

/**
 * Every externally-observable lifecycle event, including callbacks that may
 * arrive out of order or after a terminal state.
 */
enum class DaroLifecycleEvent {
    /**
     * Repeats of STARTED or SUCCESS in their own state return Duplicate, and events out of
     * sequence return Rejected.
     */
    LOAD_STARTED,
    LOAD_SUCCESS,
    LOAD_FAILED,
    RENDER_STARTED,
    RENDER_SUCCESS,
    RENDER_FAILED,
    IMPRESSION,
    CLICK,
    REWARD,
    EXPIRE,
    DESTROY,
}
