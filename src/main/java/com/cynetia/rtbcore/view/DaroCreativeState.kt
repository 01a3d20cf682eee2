/*
 * Lifecycle states of a creative session; the last three are terminal.
 */
package com.cynetia.rtbcore.view

enum class DaroCreativeState {
    INITIAL,
    LOADING,
    LOADED,
    RENDERING,
    RENDERED,
    IMPRESSED,
    FAILED,
    EXPIRED,
    DESTROYED,
}
