/*
 * Builds a geo snapshot from the device's cached last known location and never starts a live
 * location request. It returns null when location is not allowed, location services are off, no
 * location permission is granted, or no usable fix exists. Checks run in that order, and then each
 * enabled provider's cached fix is read. Only fixes with valid coordinates that are at most ten
 * minutes old are kept.
 */
package droom.daro.ad.bid.provider

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.cynetia.rtbcore.provider.GeoSnapshot
import kotlin.math.ceil

internal object LocationSnapshotFactory {
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000. Older fixes are rejected by
     * isUsableLocation.
     */
    private const val MaxLocationAgeMs = 10 * 60 * 1000L

    fun currentGeoSnapshot(
        context: Context,
        allowLocation: Boolean,
    ): GeoSnapshot? {
        if (!allowLocation) {
            return null
        }
        val locationManager = context.getSystemService(LocationManager::class.java) ?: return null
        // From API 28 the manager's single location-enabled flag is used. On older releases
        // location counts as on if the GPS or the network provider is enabled, and a throwing
        // check counts as off.
        val isLocationEnabled =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                try {
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                } catch (e: RuntimeException) {
                    false
                } || try {
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                } catch (e: RuntimeException) {
                    false
                }
            }
        if (!isLocationEnabled) {
            return null
        }

        val hasFineLocation =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val hasAnyLocationPermission =
            hasFineLocation ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
        if (!hasAnyLocationPermission) {
            return null
        }

        // GPS is only queried when fine location is granted.
        val providers = buildList {
            if (hasFineLocation) {
                add(LocationManager.GPS_PROVIDER)
            }
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.PASSIVE_PROVIDER)
        }
        val candidates = mutableListOf<Location>()
        for (provider in providers) {
            // A provider whose enabled check throws is skipped instead of aborting the whole
            // lookup.
            val enabled = try {
                locationManager.isProviderEnabled(provider)
            } catch (e: RuntimeException) {
                false
            }
            val location =
                if (!enabled) {
                    null
                } else {
                    // A security or illegal-argument failure only loses this provider's fix, and
                    // the remaining providers are still tried.
                    try {
                        locationManager.getLastKnownLocation(provider)
                    } catch (e: SecurityException) {
                        null
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
            if (
                location != null &&
                isUsableLocation(location, SystemClock.elapsedRealtimeNanos())
            ) {
                candidates += location
            }
        }

        // The most recent fix wins.
        val location = candidates.maxByOrNull { it.elapsedRealtimeNanos } ?: return null
        // Accuracy is rounded up to whole metres, so 12.3 becomes 13. A missing or non-positive
        // accuracy falls back to 1000.
        val accuracyRadius =
            if (location.hasAccuracy() && location.accuracy > 0f) {
                ceil(location.accuracy.toDouble()).toInt()
            } else {
                1000
            }
        return GeoSnapshot(
            lat = location.latitude,
            lon = location.longitude,
            accuracy = accuracyRadius,
        )
    }

    /**
     * Accepts a fix only with finite coordinates inside the latitude and longitude ranges and an
     * age from zero to MaxLocationAgeMs inclusive.
     */
    private fun isUsableLocation(
        location: Location,
        nowElapsedRealtimeNanos: Long,
    ): Boolean {
        if (!location.latitude.isFinite() || location.latitude !in -90.0..90.0) {
            return false
        }
        if (!location.longitude.isFinite() || location.longitude !in -180.0..180.0) {
            return false
        }

        // Age uses the monotonic elapsed-realtime clock, so wall-clock changes don't affect it. A
        // fix 300 seconds old gives 300000 ms and passes, while a timestamp after now gives a
        // negative age and is rejected.
        val ageMillis = (nowElapsedRealtimeNanos - location.elapsedRealtimeNanos) / 1_000_000
        return ageMillis in 0..MaxLocationAgeMs
    }
}
