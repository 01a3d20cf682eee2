/*
 * App details: bundle and version are required, while name and buildNumber default to null.
 */
package com.cynetia.rtbcore.provider

data class AppInfoSnapshot(
    val name: String? = null,
    val bundle: String,
    val version: String,
    val buildNumber: String? = null
)
