/*
 * Supplies the current SDK configuration values as a single snapshot.
 */
package com.cynetia.rtbcore.provider

interface SdkConfigProvider {
    fun snapshot(): SdkConfigSnapshot
}
