package droom.daro.ad.adchoice

/**
 * AdChoice 아이콘 위치. 호스트의 오른쪽 끝과 위쪽 끝으로부터의 간격이다.
 */
internal data class DaroAdChoicePosition(
    val rightMargin: Int,
    val topMargin: Int
)
