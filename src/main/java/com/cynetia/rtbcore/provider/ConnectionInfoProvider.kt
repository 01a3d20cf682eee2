/*
 * Interface whose snapshot() returns the current network details as one ConnectionInfoSnapshot.
 */
package com.cynetia.rtbcore.provider

interface ConnectionInfoProvider {
    fun snapshot(): ConnectionInfoSnapshot
}
