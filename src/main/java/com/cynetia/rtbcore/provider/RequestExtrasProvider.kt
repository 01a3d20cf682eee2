/*
 * Declared as a fun interface, so a lambda producing a RequestExtrasSnapshot can act as the
 * provider.
 */
package com.cynetia.rtbcore.provider

fun interface RequestExtrasProvider {

    fun snapshot(): RequestExtrasSnapshot
}
