package com.cynetia.rtbcore.request

/**
 * Which ad-format flow a placement runs, and the per-format parameters the request needs.
 *
 * - Interstitial / rewarded placements carry a size.
 * - Banner placements carry a size and a position.
 * - Native placements carry no parameters.
 */
sealed class DaroPlacementSpec {

    /** Interstitial: a full-screen ad with a size. */
    data class Interstitial(val size: DaroAdSize) : DaroPlacementSpec()

    /**
     * Banner: a positioned slot.
     *
     * @property size Requested banner size.
     * @property position Placement within the container; defaults to [DaroBannerPosition.UNKNOWN].
     */
    data class Banner(
        val size: DaroAdSize,
        val position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
    ) : DaroPlacementSpec()

    /** Rewarded: a full-screen rewarded ad with a size. */
    data class Rewarded(val size: DaroAdSize) : DaroPlacementSpec()

    /** Native: this object itself carries no parameters. */
    object Native : DaroPlacementSpec()
}
