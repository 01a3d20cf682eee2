package com.cynetia.rtbcore.view

/**
 * The outcome of [DaroResponseAdapter.adapt]: an adapted response, a rejection with its
 * [DaroResponseAdaptError], or no fill.
 */
sealed class DaroResponseAdaptResult {
    /**
     * Carries the adapted response when adaptation succeeded.
     */
    data class Adapted(val response: DaroAdaptedAdResponse) : DaroResponseAdaptResult()

    /**
     * Rejected response; the error names which rule failed.
     */
    data class Invalid(val error: DaroResponseAdaptError) : DaroResponseAdaptResult()

    /**
     * A valid response that carries no bid to show.
     */
    object NoFill : DaroResponseAdaptResult()
}
