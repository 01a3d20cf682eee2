package droom.daro.ad.adchoice

// AdChoice 아이콘의 최소 터치 영역(dp).
internal const val ADCHOICE_TOUCH_TARGET_DP = 44
