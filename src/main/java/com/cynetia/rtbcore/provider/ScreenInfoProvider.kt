/*
 * Declared as a fun interface, so a lambda returning a ScreenInfoSnapshot can serve as the
 * provider.
 */
package com.cynetia.rtbcore.provider

fun interface ScreenInfoProvider {

    fun snapshot(): ScreenInfoSnapshot
}
