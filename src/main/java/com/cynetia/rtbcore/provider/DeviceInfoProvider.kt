/*
 * Interface whose snapshot() returns the device's hardware, OS and language details as one
 * DeviceInfoSnapshot.
 */
package com.cynetia.rtbcore.provider

interface DeviceInfoProvider {
    fun snapshot(): DeviceInfoSnapshot
}
