/*
 * A session exposes its id, context and current state; apply takes a timestamped event and returns
 * the resulting transition.
 */
package com.cynetia.rtbcore.view

interface DaroCreativeSession {
    val sessionId: String
    val context: DaroCreativeLifecycleContext
    val state: DaroCreativeState
    fun apply(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition
}
