// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (served by no registry here): the one call the SDK makes, AdvertisingIdClient
// .getAdvertisingIdInfo(context). The id is a random UUID made on first use and kept per install
// in private SharedPreferences; ad tracking is never limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient private constructor() {
    class Info(
        val id: String,
        val isLimitAdTrackingEnabled: Boolean,
    )

    companion object {
        private const val PREFERENCES = "com.google.android.gms.ads.identifier.stand_in"
        private const val KEY_ID = "advertising_id"
        private val lock = Any()

        /**
         * Unlike Play services, this never checks for the main thread or throws, and
         * limit-ad-tracking is always false.
         */
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info {
            val preferences = (context.applicationContext ?: context)
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val id = synchronized(lock) {
                preferences.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also { created ->
                    preferences.edit().putString(KEY_ID, created).apply()
                }
            }
            return Info(id, isLimitAdTrackingEnabled = false)
        }
    }
}
