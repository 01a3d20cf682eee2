/*
 * Interface whose snapshot() returns the app's identifying details as one AppInfoSnapshot.
 */
package com.cynetia.rtbcore.provider

interface AppInfoProvider {
    fun snapshot(): AppInfoSnapshot
}
