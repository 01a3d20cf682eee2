/*
 * Binds an ad handle to lifecycle dispatch, which returns a transition for each timestamped event.
 */
package com.cynetia.rtbcore.view

@DaroSdkInternalApi
interface DaroCreativeLifecycleBinding {
    val handle: DaroAdHandle
    fun dispatch(event: DaroLifecycleEvent, at: Long): DaroLifecycleTransition
}
