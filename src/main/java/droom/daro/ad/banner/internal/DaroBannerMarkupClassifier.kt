/*
 * Detects VAST XML: an optional BOM, whitespace, XML declarations or comments, then a
 * case-insensitive VAST start tag.
 */
package droom.daro.ad.banner.internal

internal object DaroBannerMarkupClassifier {
  private val vastPattern = Regex(
    """^\uFEFF?(?:\s|<\?xml[^>]*\?>|<!--[\s\S]*?-->)*<\s*VAST(?=\s|/?>)""",
    RegexOption.IGNORE_CASE
  )

  fun isVastMarkup(markup: String): Boolean = vastPattern.containsMatchIn(markup)
}
