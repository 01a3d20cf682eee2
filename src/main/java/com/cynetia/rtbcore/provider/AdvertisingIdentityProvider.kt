/*
 * Interface whose snapshot() returns the AdvertisingIdentitySnapshot that PrivacyGate.evaluate
 * takes as input.
 */
package com.cynetia.rtbcore.provider

interface AdvertisingIdentityProvider {
    fun snapshot(): AdvertisingIdentitySnapshot
}
