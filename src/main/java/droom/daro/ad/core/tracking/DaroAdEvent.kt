/*
 * Tracking events. Each carries a name and its properties as a JSON string, and the sealed
 * interface limits events to those declared here.
 */
package droom.daro.ad.core.tracking

const val DARO_AD_EVENT_SCHEMA_VERSION = "v1"

sealed interface DaroAdEvent {
    val eventName: String
    val eventProperties: String

    data object RenderFailure : DaroAdEvent {
        override val eventName: String = "ad_render_failure"
        override val eventProperties: String = "{}"
    }
}
