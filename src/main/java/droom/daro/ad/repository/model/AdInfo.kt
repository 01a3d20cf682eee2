/*
 * Holds one bid's identity, bidder, price and currency; only bidAdId and burl are nullable.
 */
package droom.daro.ad.repository.model

internal data class AdInfo(
  val bidAdId: String?,
  val impId: String,
  val bidCurrency: String,
  val bidId: String,
  val bidPrice: Double,
  val bidderName: String,
  val burl: String?,
)
