/*
 * Supplies the fixed values and derivations used by the RTB request factory. These are the video
 * mime and protocol lists for the native video asset, and the identity and privacy snapshots built
 * from DeviceInfoUtil.AdvertisingInfo. They also include a phone-or-tablet test on the screen
 * configuration and a reader for the app's version code. The advertising id passes the same
 * usability check in both snapshots, so they agree on whether an id exists.
 */
package droom.daro.ad.network

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.DaroDeviceType
import com.cynetia.rtbcore.provider.GeoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.util.DeviceInfoUtil

/**
 * This is the only mime type offered for the native video asset.
 */
internal val videoMimes = listOf("video/mp4")

/**
 * These values are sent unchanged as JSON integers in the native video asset's protocols array.
 */
internal val protocols = listOf(
    2,
    5,
)

/**
 * Fills privacy fields from the resolved signals; a child's advertising id is never allowed, and
 * doNotTrack is always sent as false.
 */
internal fun privacySnapshotForAdvertisingInfo(
    advertisingInfo: DeviceInfoUtil.AdvertisingInfo,
    privacySignals: DaroPrivacySignals = DaroPrivacySignals(),
    geo: GeoSnapshot? = null,
    allowLocation: Boolean = geo != null,
): PrivacySnapshot {
    // A null coppa counts as not a child, because null != true. For example, a usable id with
    // coppa null or false gives true, while the same id with coppa true gives false.
    return PrivacySnapshot(
        allowsAdvertisingId = DeviceInfoUtil.isUsableAdvertisingId(advertisingInfo.id) && privacySignals.coppa != true,
        allowsLocation = allowLocation,
        coppa = privacySignals.coppa,
        gdprApplies = privacySignals.gdprApplies,
        usPrivacy = privacySignals.usPrivacy,
        tcfConsent = privacySignals.tcfConsent,
        geo = geo,
        doNotTrack = false,
    )
}

/**
 * An unusable id is replaced by null, which makes ifa null and available false. limitedAdTracking
 * is always false, whatever the advertising info holds.
 */
internal fun advertisingIdentitySnapshotForAdvertisingInfo(
    advertisingInfo: DeviceInfoUtil.AdvertisingInfo,
): AdvertisingIdentitySnapshot {
    val advertisingId = advertisingInfo.id
        .takeIf(DeviceInfoUtil::isUsableAdvertisingId)
    return AdvertisingIdentitySnapshot(
        ifa = advertisingId,
        limitedAdTracking = false,
        available = advertisingId != null,
    )
}

// Phones are below 600dp smallest width and smaller than the "large" screen size class.
internal fun daroDeviceType(context: Context): DaroDeviceType {
    val configuration = context.resources.configuration
    // The mask keeps only the screen-size class bits of screenLayout, so the comparison below
    // ignores the other layout flags.
    val screenSize = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    // Both tests must pass for PHONE. A device with smallest width 599dp but a LARGE size class,
    // or 600dp with a small size class, is classed as TABLET.
    return if (configuration.smallestScreenWidthDp < 600 && screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
        DaroDeviceType.PHONE
    } else {
        DaroDeviceType.TABLET
    }
}

/**
 * The suppression covers the deprecated versionCode field that is read on older API levels.
 */
@Suppress("DEPRECATION")
internal fun daroBuildNumber(packageInfo: PackageInfo): String {
    // From API 28, longVersionCode is used, which also carries versionCodeMajor in its upper 32
    // bits. Older devices fall back to the int versionCode.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode.toString()
    } else {
        packageInfo.versionCode.toString()
    }
}
