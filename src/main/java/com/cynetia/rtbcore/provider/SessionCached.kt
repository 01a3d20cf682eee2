/*
 * Runs the given compute function at most once per instance, under a lock, and returns that stored
 * value on every later call.
 */
package com.cynetia.rtbcore.provider

class SessionCached<T>(private val compute: () -> T) {
    private val lock = Any()
    private var cached: T? = null
    /**
     * This flag is separate from cached, so a null result stays cached instead of being
     * recomputed.
     */
    private var computed: Boolean = false

    @Suppress("UNCHECKED_CAST")
    fun snapshot(): T = synchronized(lock) {
        if (!computed) {
            cached = compute()
            // Set only after compute returns, so a compute that throws is tried again on the next
            // call.
            computed = true
        }
        cached as T
    }
}
