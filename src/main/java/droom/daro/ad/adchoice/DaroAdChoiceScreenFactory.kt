/*
 * Builds an AdChoice screen for an activity and URL, or returns null.
 */
package droom.daro.ad.adchoice

import android.app.Activity

internal fun interface DaroAdChoiceScreenFactory {
    fun create(activity: Activity, url: String, onDismissed: () -> Unit): DaroAdChoiceScreen?
}
