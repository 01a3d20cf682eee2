/*
 * Contract for an AdChoice screen that callers show and dismiss.
 */
package droom.daro.ad.adchoice

internal interface DaroAdChoiceScreen {
    fun show()
    fun dismiss()
}
