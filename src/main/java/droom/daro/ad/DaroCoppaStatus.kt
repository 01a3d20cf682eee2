package droom.daro.ad

import androidx.annotation.Keep

/**
 * Kept so the constant names survive shrinking, since apps reference them by name.
 */
@Keep
enum class DaroCoppaStatus {
    CHILD,      // 아동 (coppa = true)
    NOT_CHILD   // 아동 아님 (coppa = false)
}
