/*
 * As a fun interface, a lambda returning a PrivacySnapshot can serve as the provider.
 */
package com.cynetia.rtbcore.provider

fun interface PrivacyProvider {

    fun snapshot(): PrivacySnapshot
}
