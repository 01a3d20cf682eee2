package droom.daro.internal.bid.adchoice

import android.view.View
import android.view.ViewGroup

/** A renderer's own AdChoice button taken out of its container, to be put back later. */
internal data class DetachedAdChoiceButton(
    val container: ViewGroup,
    val view: View,
    val layoutParams: ViewGroup.LayoutParams?,
)
