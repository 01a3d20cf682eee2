/*
 * Maps each timestamped lifecycle event to the transition it causes.
 */
package com.cynetia.rtbcore.view

interface DaroCreativeLifecycleTracker {
    fun track(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition
}
