/*
 * Models the result of planning a fullscreen creative: a sealed plan that is either VAST XML for a
 * player or an HTML page. Each variant carries the size, the reward flag and the kind of primary
 * and companion creative. A one-line log summary is built only from those shared fields.
 */
package droom.daro.ad.interstitial

internal fun DaroFullscreenRenderPlan.logContext(): String {
    val mode =
        when (this) {
            is DaroFullscreenRenderPlan.Vast -> "vast"
            is DaroFullscreenRenderPlan.Html -> "html"
        }
    // Example: a VAST plan could log renderPlan=vast primary=VIDEO companion=NONE width=320
    // height=480 rewarded=false, since the enum values print by name.
    return "renderPlan=$mode primary=$primary companion=$companion width=$width height=$height rewarded=$rewarded"
}

/** How a fullscreen creative is rendered: a VAST document for the player, or an HTML page. */
internal sealed class DaroFullscreenRenderPlan {
    abstract val width: Int
    abstract val height: Int
    abstract val rewarded: Boolean
    abstract val primary: PrimaryCreative
    abstract val companion: CompanionCreative

    data class Vast(
        val vastXml: String,
        override val width: Int,
        override val height: Int,
        override val rewarded: Boolean,
        override val primary: PrimaryCreative,
        override val companion: CompanionCreative,
    ) : DaroFullscreenRenderPlan()

    data class Html(
        val html: String,
        override val width: Int,
        override val height: Int,
        override val rewarded: Boolean,
        override val primary: PrimaryCreative,
        override val companion: CompanionCreative,
        val omidVerificationResources: List<OmidVerificationResource> = emptyList(),
    ) : DaroFullscreenRenderPlan()

    enum class PrimaryCreative { VIDEO, IMAGE, HTML }

    enum class CompanionCreative { NONE, IMAGE, IFRAME, HTML }

    data class OmidVerificationResource(
        val javaScriptUrl: String,
        val vendor: String?,
        val verificationParameters: String?,
    )
}
