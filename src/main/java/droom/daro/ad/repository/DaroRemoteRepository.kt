/*
 * Declares the remote ad operations. Banner, video and native loads return typed results.
 * Impression, click, video progress and generic event reports return whether the request
 * succeeded. A top-level helper gets the advertising ID for events.
 */
package droom.daro.ad.repository

import android.content.Context
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.core.model.DaroAdType
import droom.daro.ad.nativead.internal.DaroNativeRenderCapability
import droom.daro.ad.repository.model.AdInfo
import droom.daro.ad.repository.model.BannerAdResult
import droom.daro.ad.repository.model.NativeAdResult
import droom.daro.ad.repository.model.VideoAdResult

/**
 * Remote ad calls; load methods return an Error result, and report methods return false, when the
 * request did not succeed.
 */
internal interface DaroRemoteRepository {
    /**
     * The position defaults to UNKNOWN when the caller does not know where the banner is placed.
     */
    suspend fun requestBannerAd(
        context: Context,
        adUnitId: String,
        width: Int,
        height: Int,
        position: DaroBannerPosition = DaroBannerPosition.UNKNOWN
    ): BannerAdResult

    /**
     * Without an explicit flag, the video is loaded as non-rewarded.
     */
    suspend fun loadVideoAd(context: Context, adUnitId: String, rewarded: Boolean = false): VideoAdResult

    suspend fun loadNativeAd(context: Context, adUnitId: String): NativeAdResult

    /**
     * This default implementation ignores capability and calls the two-argument overload. An
     * implementation must override it to take capability into account.
     */
    suspend fun loadNativeAd(
        context: Context,
        adUnitId: String,
        capability: DaroNativeRenderCapability,
    ): NativeAdResult = loadNativeAd(context = context, adUnitId = adUnitId)

    suspend fun reportImpression(
        context: Context,
        adUnitId: String,
        adType: DaroAdType,
        adInfo: AdInfo,
        privacySignals: DaroPrivacySignals
    ): Boolean

    suspend fun reportClick(
        context: Context,
        adUnitId: String,
        adType: DaroAdType,
        adInfo: AdInfo,
        privacySignals: DaroPrivacySignals
    ): Boolean

    /**
     * impId ties the progress report to a served impression. The status and timestamp are passed
     * as strings without checks here.
     */
    suspend fun reportVideoProgressEvent(
        context: Context,
        adUnitId: String,
        impId: String,
        progressStatus: String,
        clientEventTimestamp: String,
        privacySignals: DaroPrivacySignals,
    ): Boolean

    /**
     * The event properties, schema version and timestamp are all passed as strings, so formatting
     * them is the caller's job.
     */
    suspend fun reportAdEvent(
        context: Context,
        adUnitId: String,
        impId: String,
        adFormat: String,
        eventName: String,
        eventProperties: String,
        eventSchemaVersion: String,
        clientEventTimestamp: String,
    ): Boolean
}

/**
 * Calls the suspending provider and returns its result unchanged, null included.
 */
suspend fun resolveEventAdvertisingId(
    privacySignals: DaroPrivacySignals,
    advertisingIdProvider: suspend () -> String?,
): String? {
    return advertisingIdProvider()
}
