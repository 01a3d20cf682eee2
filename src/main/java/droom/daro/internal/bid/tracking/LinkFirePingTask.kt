/*
 * Sends one GET with the SDK user agent and reports whether a success code came back.
 */
package droom.daro.internal.bid.tracking

import droom.daro.ad.DaroSdk
import droom.daro.ad.util.LinkFireUtil
import okhttp3.Request

/**
 * LinkFire URL 로 HTTP GET 요청을 보내고 성공 여부를 반환한다.
 */
internal class LinkFirePingTask(private val url: String) {
    suspend fun ping(): Boolean {
        return try {
            val request = Request.Builder().url(url).addHeader("User-Agent", DaroSdk.USER_AGENT).build()
            LinkFireUtil.httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }
}
