/*
 * Defines the common surface of a loaded ad: its format, state, lifecycle context and teardown.
 */
package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdFormat

interface DaroAdHandle {
    val format: DaroAdFormat
    val state: DaroCreativeState
    val context: DaroCreativeLifecycleContext

    fun destroy()
}
