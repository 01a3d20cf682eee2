/*
 * Declares impression, click and billing-notice reporting, each given the creative's lifecycle
 * context.
 */
package com.cynetia.rtbcore.view

interface DaroBillingReporter {
    fun reportImpression(context: DaroCreativeLifecycleContext)
    fun reportClick(context: DaroCreativeLifecycleContext)
    fun fireBillingNotice(context: DaroCreativeLifecycleContext)
}
