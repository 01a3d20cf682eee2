/*
 * Holds a reward's amount and type, defaulting to one unit of "reward".
 */
package droom.daro.ad.rewarded

data class DaroRewardItem(
    val amount: Int = 1,
    val type: String = "reward",
)
