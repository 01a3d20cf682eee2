// Stand-in for the forked Prebid rendering library, which no registry serves: the frame of the
// fullscreen ad. A FrameLayout holding the ad, a close control (top end) and the renderer's own
// AdChoice button (bottom end, 20 dp); safeAreaInsets gives the system bar and cutout insets.
package org.prebid.mobile.rendering.views.interstitial

import android.content.Context
import android.graphics.Color
import android.graphics.Insets
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.roundToInt
import org.prebid.mobile.core.R

class DaroFullscreenChromeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val adContainer = FrameLayout(context)

    val adChoiceButton: View = ImageView(context).apply {
        setImageResource(R.drawable.daro_ad_choice)
        contentDescription = "AdChoices"
    }

    internal val closeButton: View = TextView(context).apply {
        text = "\u2715"
        textSize = 18f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(0x66000000)
        contentDescription = "Close"
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(adContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            adChoiceButton,
            LayoutParams(dp(20), dp(20), Gravity.BOTTOM or Gravity.END).apply {
                rightMargin = dp(6)
                bottomMargin = dp(6)
            },
        )
        addView(
            closeButton,
            LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(8)
                rightMargin = dp(8)
            },
        )
    }

    /**
     * Puts [view] in the ad slot, under the close control and the AdChoice button.
     */
    internal fun setAdView(view: View) {
        adContainer.removeAllViews()
        adContainer.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    companion object {
        @JvmStatic
        fun safeAreaInsets(insets: WindowInsets): Insets =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            } else {
                @Suppress("DEPRECATION")
                insets.systemWindowInsets
            }
    }
}
