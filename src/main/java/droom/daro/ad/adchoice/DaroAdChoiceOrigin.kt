/*
 * Reduces an https URL to a lowercased host and a port, with 443 when the port is missing, then
 * checks other URLs against that pair. The rule value is the same pair written as an origin
 * string, leaving out the port when it is 443.
 */
package droom.daro.ad.adchoice

import android.net.Uri

// 캠페인 origin 매칭 키. https 스킴, host, port가 모두 맞아야 허용한다.
internal class DaroAdChoiceOrigin private constructor(
    private val host: String,
    private val port: Int
) {
    companion object {
        fun of(url: String): DaroAdChoiceOrigin? = Uri.parse(url).let {
            // URLs that are not https, or that have no host, yield null.
            val host = it.host?.takeIf { _ -> "https".equals(it.scheme, true) } ?: return null
            DaroAdChoiceOrigin(host.lowercase(), if (it.port == -1) DEFAULT_PORT else it.port)
        }

        private const val DEFAULT_PORT = 443
    }

    val rule: String = if (port == DEFAULT_PORT) "https://$host" else "https://$host:$port"

    fun allows(url: String?): Boolean = url != null && allows(Uri.parse(url))

    fun allows(uri: Uri?): Boolean =
        uri != null &&
            "https".equals(uri.scheme, ignoreCase = true) &&
            host.equals(uri.host, ignoreCase = true) &&
            (if (uri.port == -1) DEFAULT_PORT else uri.port) == port
}
