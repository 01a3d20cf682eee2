/*
 * Supplies the fixed names and payload pieces for video progress events: constants, a filter for
 * recognized progress steps, a UTC timestamp string and the JSON properties string.
 */
package droom.daro.ad.network

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object DaroVideoProgressEventContract {
    const val EVENT_NAME = "video_ad_impression_progress"
    const val SCHEMA_VERSION = "v1"
    const val AD_FORMAT = "video"

    val progressEventNames = setOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")

    /**
     * Returns a recognized step unchanged and null otherwise, so "midpoint" stays "midpoint" but
     * "pause" gives null.
     */
    fun progressStatus(eventName: String): String? = eventName.takeIf { it in progressEventNames }

    /**
     * A new formatter is built on each call, and a timestamp of 0 formats as
     * 1970-01-01T00:00:00.000Z.
     */
    fun clientEventTimestamp(timestampMillis: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timestampMillis))

    /**
     * An input of "start" becomes {"progress_status":"start"}.
     */
    fun eventProperties(progressStatus: String): String =
        buildJsonObject {
            put("progress_status", progressStatus)
        }.toString()
}
