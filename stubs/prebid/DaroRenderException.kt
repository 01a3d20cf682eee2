// Stand-in for the forked Prebid rendering library, which no registry serves: a render failure
// with the structured fields DaroRenderFailureDiagnostics reads (reason and stage use the values
// that code accepts, e.g. "http_error"/"vast_wrapper", "invalid_vast"/"vast_parse").
package org.prebid.mobile.daro

import org.prebid.mobile.api.exceptions.AdException

class DaroRenderException @JvmOverloads constructor(
    message: String,
    val reason: String? = null,
    val stage: String? = null,
    val errorDomain: String? = null,
    val errorCode: Int? = null,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : AdException(message, cause)
