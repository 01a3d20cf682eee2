package droom.daro.ad.core.model

/**
 * Sealed, so all ad types are known within this module; width and height may be null.
 */
sealed interface DaroAdType {
    val formatName: String
    val width: Int?
    val height: Int?
}
