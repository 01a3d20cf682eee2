// Stand-in for the forked Prebid rendering library, which no registry serves: the two exception
// types the SDK reads. AdException carries the render failure message (the SDK classifies it by
// substring); DaroRenderException adds the structured fields the failure diagnostics read.
package org.prebid.mobile.api.exceptions

open class AdException @JvmOverloads constructor(
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)
