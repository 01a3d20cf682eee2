package droom.daro.ad.core.model

/**
 * Implemented by each format's ad type; width and height may be null.
 */
interface DaroAdType {
    val formatName: String
    val width: Int?
    val height: Int?
}
