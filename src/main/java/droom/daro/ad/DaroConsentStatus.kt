/*
 * Lists the two consent choices that DaroSdk.setGdpr accepts.
 */
package droom.daro.ad

import androidx.annotation.Keep

@Keep
enum class DaroConsentStatus {
    AGREE,      // 동의함
    DISAGREE    // 거부함
}
