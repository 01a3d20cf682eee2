/*
 * Creative adapter: configured via initialize, loads per lifecycle context, released by destroy.
 */
package com.cynetia.rtbcore.view

interface DaroPrebidCreativeAdapter {
    fun initialize(config: DaroPrebidAdapterConfig)
    fun load(context: DaroCreativeLifecycleContext): DaroCreativeLoadResult
    fun destroy()
}
