/*
 * Outcome of loading a creative: a handle id on success, otherwise a failure reason.
 */
package com.cynetia.rtbcore.view

sealed class DaroCreativeLoadResult {
    data class Loaded(val handleId: String) : DaroCreativeLoadResult()
    data class Failed(val reason: DaroCreativeFailureReason) : DaroCreativeLoadResult()
}
