/*
 * Runs compute once on the first snapshot call and caches the result until refresh clears it,
 * making the next call recompute; one lock guards both methods.
 */
package com.cynetia.rtbcore.provider

class LazyRefreshable<T : Any>(
    private val compute: () -> T
) {

    private val lock = Any()

    /**
     * A separate flag is needed because cached starts as null even though T itself is non-null.
     */
    private var computed = false
    private var cached: T? = null

    fun snapshot(): T = synchronized(lock) {
        if (!computed) {
            cached = compute()
            computed = true
        }

        @Suppress("UNCHECKED_CAST")
        cached as T
    }

    fun refresh() = synchronized(lock) {
        computed = false
        cached = null
    }
}
