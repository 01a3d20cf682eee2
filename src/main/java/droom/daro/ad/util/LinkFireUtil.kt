package droom.daro.ad.util

import droom.daro.internal.bid.tracking.LinkFirePingTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Fires tracking URLs (billing notices, trackers) with a plain GET. */
object LinkFireUtil {
    /**
     * Made on first use and reused after that. Kotlin's lazy is synchronized by default.
     */
    internal val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /** Returns true when the URL answered with a 2xx; a blank URL is not fired. */
    suspend fun fireTrackingUrl(url: String): Boolean {
        // A blank URL returns false without any network call.
        if (url.isBlank()) return false
        return withContext(Dispatchers.IO) { LinkFirePingTask(url).ping() }
    }
}
