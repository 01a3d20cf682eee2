/*
 * Supplies the current user agent as a snapshot.
 */
package com.cynetia.rtbcore.provider

interface UserAgentProvider {
    fun snapshot(): UserAgentSnapshot
}
