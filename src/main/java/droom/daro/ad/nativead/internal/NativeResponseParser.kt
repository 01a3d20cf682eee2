package droom.daro.ad.nativead.internal

import droom.daro.ad.network.model.DaroAdResponse

/**
 * Utility for parsing DaroAd native ad response (OpenRTB native markup).
 * Focuses only on essential fields required for native ad rendering.
 */
object NativeResponseParser {

    /**
     * Get title (headline) from assets.
     */
    fun DaroAdResponse.NativeAdMarkup.extractHeadline(): String {
        // Try to find by assets array approach first
        val titleAsset = assets.firstOrNull { it.title != null }
            ?: findAssetById(NativeAssetId.TITLE) // Fallback by asset ID=1

        // Missing text returns an empty string rather than null, as the body, CTA, advertiser,
        // price and store getters also do, so callers check for emptiness.
        return titleAsset?.title?.text ?: ""
    }

    /**
     * Get description (body) from assets.
     */
    fun DaroAdResponse.NativeAdMarkup.extractBody(): String {
        // Data type 2 = description
        val descAsset = findAssetByDataType(NativeDataType.DESCRIPTION)
            ?: findAssetById(NativeAssetId.DESCRIPTION) // Fallback by asset ID

        return descAsset?.data?.value ?: ""
    }

    /**
     * Get main image from assets.
     * Uses image type 3 (Main) as primary approach.
     */
    fun DaroAdResponse.NativeAdMarkup.extractMainImage(): DaroAdResponse.Image? {
        // Try to find by image type first (preferred approach)
        val mainImageAsset = assets.firstOrNull {
            // The type check runs before the ID fallback, so an asset whose ID is 2 but which
            // carries a different image type is chosen only when no type 3 image exists.
            it.img?.type == NativeImageType.MAIN
        } ?: findAssetById(NativeAssetId.MAIN_IMAGE) // Fallback by asset ID=2

        return mainImageAsset?.img
    }

    /**
     * Get icon image from assets.
     * Uses image type 1 (Icon) as primary approach.
     */
    fun DaroAdResponse.NativeAdMarkup.extractIconImage(): DaroAdResponse.Image? {
        // Try to find by image type first (preferred approach)
        val iconAsset = assets.firstOrNull {
            it.img?.type == NativeImageType.ICON
        } ?: findAssetById(NativeAssetId.ICON) // Fallback by asset ID=3

        return iconAsset?.img
    }

    /**
     * Get call-to-action text from assets.
     */
    fun DaroAdResponse.NativeAdMarkup.extractCtaText(): String {
        // Try data type first (preferred approach), then fallback to ID
        val ctaAsset = findAssetByDataType(NativeDataType.CTA_TEXT) // Call-to-Action text/button
            ?: findAssetById(NativeAssetId.CTA_TEXT) // Fallback by asset ID

        return ctaAsset?.data?.value ?: ""
    }


    /**
     * Get rating value from assets.
     * Supports both data.type=3 approach and fallback ID=13 approach.
     */
    fun DaroAdResponse.NativeAdMarkup.extractRating(): Double? {

        // Try data type 3 (rating)
        val ratingAsset = findAssetByDataType(NativeDataType.RATING)
            ?: findAssetById(NativeAssetId.RATING) // Fallback by asset ID=13

        // Null means no rating asset or no data value; any value that is present but unreadable
        // yields 0.0, so callers can tell "absent" from "unparseable".
        val ratingValue = ratingAsset?.data?.value ?: return null
        return try {
            when {
                // Only an exact two-part split counts: "4.5/5" gives 4.5, while "4/5/5" or "x/5"
                // gives 0.0. The denominator is ignored, so "9/10" yields 9.0 rather than a
                // five-point value.
                ratingValue.contains("/") -> {
                    // Handle format like "4.5/5"
                    ratingValue.split("/").let { parts ->
                        if (parts.size == 2) parts[0].trim().toDoubleOrNull() ?: 0.0
                        else 0.0
                    }
                }
                // Only filled stars are counted, so "★★★☆☆" gives 3.0 and half stars are dropped;
                // this branch never returns a fraction.
                ratingValue.contains("★") -> {
                    // Handle format like "★★★★☆" (filled stars count)
                    ratingValue.count { it == '★' }.toDouble()
                }
                // The regex must match the whole string, so signed values, surrounding spaces or
                // trailing text such as "4.5 stars" fall through to 0.0 instead of parsing.
                ratingValue.matches(Regex("\\d+(\\.\\d+)?")) -> {
                    // Handle numeric format like "4.5" or "4"
                    ratingValue.toDoubleOrNull() ?: 0.0
                }
                else -> 0.0
            }
        } catch (e: Exception) {
            0.0
        }
    }

    /**
     * Get advertiser/sponsored text from assets.
     */
    fun DaroAdResponse.NativeAdMarkup.extractAdvertiser(): String {
        // Try data type first (preferred approach), then fallback to ID
        val advAsset = findAssetByDataType(NativeDataType.SPONSORED) // Sponsored by message
            ?: findAssetById(NativeAssetId.ADVERTISER) // Fallback by asset ID

        return advAsset?.data?.value ?: ""
    }

    /**
     * Get price from assets.
     * Uses data type 6 for price approach.
     */
    fun DaroAdResponse.NativeAdMarkup.extractPrice(): String {
        // Try data type first (preferred approach), then fallback to ID
        val priceAsset = findAssetByDataType(NativeDataType.PRICE) // Price
            ?: findAssetById(NativeAssetId.PRICE) // Fallback by asset ID

        return priceAsset?.data?.value ?: ""
    }

    /**
     * Get store from assets.
     * Uses data type 11 for store approach.
     */
    fun DaroAdResponse.NativeAdMarkup.extractStore(): String {
        // Try data type first (preferred approach), then fallback to ID
        val storeAsset = findAssetByDataType(NativeDataType.DISPLAY_URL) // Store
            ?: findAssetById(NativeAssetId.DISPLAY_URL) // Fallback by asset ID

        return storeAsset?.data?.value ?: ""
    }

    /**
     * Find asset by ID in the assets array.
     */
    private fun DaroAdResponse.NativeAdMarkup.findAssetById(id: Int): DaroAdResponse.Asset? {
        // When several assets share an ID, the first in array order wins.
        return assets.find { it.id == id }
    }

    /**
     * Find asset by data type in the assets array.
     */
    private fun DaroAdResponse.NativeAdMarkup.findAssetByDataType(type: Int): DaroAdResponse.Asset? {
        // Assets without a data object are skipped, so title and image assets never match here.
        return assets.find { it.data?.type == type }
    }
}
