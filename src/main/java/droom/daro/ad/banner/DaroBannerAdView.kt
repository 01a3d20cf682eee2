/*
 * Wraps a DaroBannerPrebidView child that does the actual loading and reports back to this view,
 * which passes each callback on to whatever listener the app set. loadAd sizes the child from the
 * banner type's dp dimensions before delegating. Forwarding reads the listener at call time, so a
 * listener set later still gets the callbacks that follow.
 */
package droom.daro.ad.banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import droom.daro.ad.banner.internal.DaroBannerPrebidView
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.DaroAdView
import droom.daro.ad.core.model.DaroAdError
import kotlin.math.roundToInt

class DaroBannerAdView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : DaroAdView(context, attrs, defStyleAttr), DaroAdListener {
  private val prebidView = DaroBannerPrebidView(context)
  private var adListener: DaroAdListener? = null

  init {
    prebidView.setAdListener(this)
    addView(prebidView)
  }

  @JvmOverloads
  fun loadAd(adUnitId: String, adType: DaroBannerType, position: DaroBannerPosition = DaroBannerPosition.UNKNOWN) {
    val widthDp = adType.width
    val heightDp = adType.height
    val displayMetrics = context.resources.displayMetrics
    // Converts dp to pixels and rounds to the nearest pixel; for example, 320 dp at density 2.75
    // gives 880 px, so the child is fixed at the ad's size and centered.
    val widthPx = (widthDp * displayMetrics.density).roundToInt()
    val heightPx = (heightDp * displayMetrics.density).roundToInt()
    val params = FrameLayout.LayoutParams(widthPx, heightPx)
    params.gravity = Gravity.CENTER
    prebidView.layoutParams = params
    prebidView.loadAd(adUnitId, adType, position)
  }

  fun setAdListener(listener: DaroAdListener) {
    adListener = listener
  }

  override fun onAdFetchSucceeded() {
    adListener?.onAdFetchSucceeded()
  }

  override fun onAdFetchFailed(code: DaroAdError) {
    adListener?.onAdFetchFailed(code)
  }

  override fun onAdClick() {
    adListener?.onAdClick()
  }

  override fun onAdClosed() {
    adListener?.onAdClosed()
  }

  override fun onAdImpression() {
    adListener?.onAdImpression()
  }

  override fun onAdOpened() {
    adListener?.onAdOpened()
  }
}
