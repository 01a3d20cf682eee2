/*
 * Places a square icon in a host's top-right corner and returns its margins from the right and top
 * edges.
 */
package droom.daro.ad.adchoice

import android.graphics.Rect

/**
 * AdChoice 아이콘 위치 계산기. 같은 줄의 장애물과 겹치면 왼쪽으로 옮기고,
 * 왼쪽에 자리가 없으면 장애물 아래로 내린다.
 */
internal object DaroAdChoicePlacement {
    fun resolve(
        hostWidth: Int,
        hostHeight: Int,
        size: Int,
        margin: Int,
        insetTop: Int,
        insetRight: Int,
        obstacles: List<Rect>
    ): DaroAdChoicePosition {
        val y = insetTop + margin
        val rightStart = hostWidth - insetRight - margin - size
        var anchorLeft = rightStart
        // Only obstacles with a nonzero width that overlap the icon's row vertically can block it.
        val colliding = obstacles.filter { rect ->
            rect.width() > 0 && rect.bottom > y && rect.top < y + size
        }
        // 최초 배치와 장애물 수만큼의 후보만 검사하므로 픽셀 탐색이 아니다.
        repeat(colliding.size + 1) {
            val overlapping = colliding.filter { rect ->
                rect.right > anchorLeft && rect.left < anchorLeft + size
            }
            val leftmost = overlapping.minByOrNull { it.left } ?: return@repeat
            // With width 300, margin 8, size 44 and no insets, the icon starts at 248. An obstacle
            // spanning 200..280 moves it to 200-8-44=148.
            anchorLeft = leftmost.left - margin - size
        }
        // If the icon is pushed past the left margin, it goes back to the right edge below the
        // lowest colliding obstacle. It stays on the first row when that lower spot would not fit
        // the host height.
        if (anchorLeft < margin && colliding.isNotEmpty()) {
            val occupiedBottom = colliding.maxOf { it.bottom }
            val wrapRightMargin = hostWidth - (rightStart + size)
            val wrapY = occupiedBottom + margin
            if (wrapY + size + margin <= hostHeight) {
                return DaroAdChoicePosition(
                    rightMargin = wrapRightMargin,
                    topMargin = wrapY
                )
            }
            return DaroAdChoicePosition(
                rightMargin = wrapRightMargin,
                topMargin = y
            )
        }
        return DaroAdChoicePosition(
            rightMargin = hostWidth - (anchorLeft + size),
            topMargin = y
        )
    }
}
