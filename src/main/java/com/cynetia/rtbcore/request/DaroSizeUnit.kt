package com.cynetia.rtbcore.request

/** Unit a size is expressed in. */
enum class DaroSizeUnit {
    /** Device pixels. */
    PIXEL,

    /** Density-independent points (dp). */
    DENSITY_INDEPENDENT,

    /** Points. */
    POINT,
}
