package com.cynetia.rtbcore.view

/**
 * Configuration passed to [DaroPrebidCreativeAdapter.initialize].
 */
data class DaroPrebidAdapterConfig(
    val partnerName: String? = null,
    val enableOmid: Boolean = false,
)
