/*
 * Result of PrivacyGate.evaluate: ifa only when allowed, plus dnt and lmt as 0 or 1.
 */
package com.cynetia.rtbcore.privacy

data class PrivacyDecision(
    val includeIfa: Boolean,
    val ifa: String?,
    val dnt: Int,
    val lmt: Int
)
