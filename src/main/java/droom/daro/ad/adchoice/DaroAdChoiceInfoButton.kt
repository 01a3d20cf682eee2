/*
 * Shows the AdChoice icon as a clickable, focusable, fixed-size square ImageView raised above
 * sibling views by a high elevation.
 */
package droom.daro.ad.adchoice

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import org.prebid.mobile.core.R
import kotlin.math.roundToInt

@SuppressLint("AppCompatCustomView")
internal class DaroAdChoiceInfoButton(context: Context) : ImageView(context) {
    val sizePx: Int = (20 * resources.displayMetrics.density).roundToInt()

    init {
        setImageResource(R.drawable.daro_ad_choice)
        scaleType = ScaleType.FIT_CENTER
        id = R.id.daro_ad_choice
        contentDescription = "Ad information"
        isClickable = true
        isFocusable = true
        elevation = 100f
    }

    /**
     * The parent's measure specs are ignored, so the view always measures sizePx square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(sizePx, sizePx)
    }
}
