/*
 * Wraps a single user agent string as an immutable value.
 */
package com.cynetia.rtbcore.provider

data class UserAgentSnapshot(
    val ua: String
)
