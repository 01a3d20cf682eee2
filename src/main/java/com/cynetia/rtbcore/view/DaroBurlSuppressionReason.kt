/*
 * Names the two reasons a burl is suppressed: delegated billing or server consumption.
 */
package com.cynetia.rtbcore.view

enum class DaroBurlSuppressionReason {
    BILLING_DELEGATED,
    SERVER_CONSUMED,
}
