/*
 * Describes a single ad request: the unit id, ad format, placement, optional native or video spec,
 * mediation context, extras and options. The constructor accepts any mix of these, so the
 * companion factories are how format and placement stay in step. Each factory pairs one format
 * with its matching placement variant and leaves unrelated specs null.
 */
package com.cynetia.rtbcore.request

data class DaroAdRequestInput(
    val adUnitId: String,
    val format: DaroAdFormat,
    val placement: DaroPlacementSpec,
    val nativeSpec: DaroNativeRequestSpec? = null,
    val videoSpec: DaroVideoRequestSpec? = null,
    val mediation: DaroMediationContext? = null,
    val extras: DaroRequestExtras = DaroRequestExtras.empty,
    val options: DaroRequestOptions = DaroRequestOptions()
) {
    companion object {
        /**
         * Builds a banner request; position defaults to UNKNOWN, and neither a native nor a video
         * spec is set.
         */
        fun banner(
            adUnitId: String,
            size: DaroAdSize,
            position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
            mediation: DaroMediationContext? = null,
            extras: DaroRequestExtras = DaroRequestExtras.empty,
            options: DaroRequestOptions = DaroRequestOptions()
        ): DaroAdRequestInput = DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.BANNER,
            placement = DaroPlacementSpec.Banner(size = size, position = position),
            mediation = mediation,
            extras = extras,
            options = options
        )

        /**
         * Native requests carry no size: the placement is the shared Native object, and the
         * required nativeSpec supplies the layout details.
         */
        fun native(
            adUnitId: String,
            nativeSpec: DaroNativeRequestSpec,
            mediation: DaroMediationContext? = null,
            extras: DaroRequestExtras = DaroRequestExtras.empty,
            options: DaroRequestOptions = DaroRequestOptions()
        ): DaroAdRequestInput = DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.NATIVE,
            placement = DaroPlacementSpec.Native,
            nativeSpec = nativeSpec,
            mediation = mediation,
            extras = extras,
            options = options
        )

        /**
         * Interstitial requests put the size inside the Interstitial placement; a video spec is
         * optional and nativeSpec stays null.
         */
        fun interstitial(
            adUnitId: String,
            size: DaroAdSize,
            videoSpec: DaroVideoRequestSpec? = null,
            mediation: DaroMediationContext? = null,
            extras: DaroRequestExtras = DaroRequestExtras.empty,
            options: DaroRequestOptions = DaroRequestOptions()
        ): DaroAdRequestInput = DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.INTERSTITIAL,
            placement = DaroPlacementSpec.Interstitial(size = size),
            videoSpec = videoSpec,
            mediation = mediation,
            extras = extras,
            options = options
        )

        /**
         * Same shape as interstitial, but tagged REWARDED with a Rewarded placement, so the two
         * differ only in format and placement variant.
         */
        fun rewarded(
            adUnitId: String,
            size: DaroAdSize,
            videoSpec: DaroVideoRequestSpec? = null,
            mediation: DaroMediationContext? = null,
            extras: DaroRequestExtras = DaroRequestExtras.empty,
            options: DaroRequestOptions = DaroRequestOptions()
        ): DaroAdRequestInput = DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.REWARDED,
            placement = DaroPlacementSpec.Rewarded(size = size),
            videoSpec = videoSpec,
            mediation = mediation,
            extras = extras,
            options = options
        )
    }
}
