package com.cynetia.rtbcore.view

/** 상태 전이가 거부된 사유. */
public enum class DaroTransitionRejection {
    /** 현재 상태에서 허용되지 않는 순서의 전이다. */
    OUT_OF_ORDER,
}
