// Stand-in for the forked Prebid rendering library, which no registry serves: the render callback
// interface, the handle every renderer is, and the two small value types the SDK exchanges with it.
// Every callback has a default body because each ad format overrides only the ones it uses.
// All callbacks arrive on the main thread.
package org.prebid.mobile.daro

import org.prebid.mobile.api.exceptions.AdException

interface DaroPrebidRenderListener {
    fun renderStarted() {}

    fun renderSuccess() {}

    fun renderFailed(error: AdException) {}

    fun impression() {}

    fun click() {}

    fun videoCompleted() {}

    fun rewardEarned(type: String, amount: Int) {}

    fun trackingEvent(event: DaroPrebidTrackingEvent) {}

    fun closed() {}

    fun expired() {}
}

interface DaroPrebidRenderHandle {
    fun destroy()
}

/**
 * One tracking event the renderer fired, e.g. source "vastVideo", name "firstQuartile", and the
 * number of tracking URLs it fired for it.
 */
data class DaroPrebidTrackingEvent(
    val source: String,
    val name: String,
    val urlCount: Int,
)

data class DaroPrebidOmidVerificationResource(
    val url: String,
    val vendorKey: String?,
    val verificationParameters: String?,
)
