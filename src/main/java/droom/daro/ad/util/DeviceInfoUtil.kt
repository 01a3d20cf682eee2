package droom.daro.ad.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import droom.daro.ad.core.DaroConfig
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Device facts for bid requests and reports: the advertising id, the device and its connection. */
internal object DeviceInfoUtil {
    private const val PREFS = "droom.daro.device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Holds the id unchecked. Callers test it with isUsableAdvertisingId.
     */
    data class AdvertisingInfo(val id: String?)

    data class DeviceInfo(
        val os: String,
        val make: String,
        val model: String,
        val language: String,
        val deviceId: String?,
        val userAgent: String,
        val connectionType: Int,
        val carrier: String,
    )

    /** A usable advertising id is present, not blank and not all zeros (the id of a user who opted out). */
    fun isUsableAdvertisingId(id: String?): Boolean =
        !id.isNullOrBlank() && id.any { it != '0' && it != '-' }

    /** Reads the advertising id from Google Play services; null when the service gives none. */
    suspend fun getAdvertisingInfo(context: Context): AdvertisingInfo = withContext(Dispatchers.IO) {
        val id = try {
            // This call blocks, hence the IO dispatcher. Any exception, such as Play services
            // being absent, gives a null id.
            AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id
        } catch (e: Exception) {
            null
        }
        AdvertisingInfo(id)
    }

    suspend fun getAdvertisingId(context: Context): String? = getAdvertisingInfo(context).id

    fun buildDeviceInfo(context: Context, advertisingInfo: AdvertisingInfo): DeviceInfo {
        // A missing telephony service gives an empty carrier, not null.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return DeviceInfo(
            os = DaroConfig.OS,
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            language = getLanguage(),
            deviceId = getDeviceId(context),
            userAgent = DaroUserAgent.shared.get(context),
            connectionType = connectionType(context),
            carrier = telephony?.networkOperatorName.orEmpty(),
        )
    }

    /** A random id made once per install and kept in the SDK's own preferences. */
    fun getDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An id that is already stored is returned as is, so it stays the same across launches.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // apply writes asynchronously, and the id is returned before the write finishes.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /**
     * Only the language code. For example, en-US gives "en" and the country is dropped.
     */
    fun getLanguage(): String = Locale.getDefault().language

    /** OpenRTB connection type: 0 unknown, 1 ethernet, 2 wifi, 3 cellular. */
    private fun connectionType(context: Context): Int {
        // No manager, no active network or a SecurityException all give 0.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
        val capabilities = try {
            manager.getNetworkCapabilities(manager.activeNetwork)
        } catch (e: SecurityException) {
            null
        } ?: return 0
        // Checked in order, so ethernet wins over wifi and wifi wins over cellular when a network
        // reports several transports.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
    }
}
