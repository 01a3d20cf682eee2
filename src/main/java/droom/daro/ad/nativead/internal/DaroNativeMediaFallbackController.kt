package droom.daro.ad.nativead.internal

import android.view.View
import androidx.annotation.RestrictTo

/**
 * Shows the fallback views until the media view reports it loaded, and hides the fallback again
 * afterwards.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class DaroNativeMediaFallbackController(
    private val container: View,
    private val fallbackViews: List<View>,
    private val mediaView: View
) {
    private var displayingFallback = false
    private var destroyed = false

    val isDisplayingFallback: Boolean
        get() = displayingFallback

    /**
     * Starts in the fallback state so nothing blank shows while media loads.
     */
    init {
        mediaView.visibility = View.GONE
        showFallback()
    }

    fun loaded() {
        // Calls after destroy are ignored, so late media callbacks cannot change visibility.
        if (destroyed) return

        displayingFallback = false
        fallbackViews.forEach { view ->
            view.visibility = View.GONE
        }
        mediaView.visibility = View.VISIBLE
        container.visibility = View.VISIBLE
    }

    fun failed() {
        if (destroyed) return

        mediaView.visibility = View.GONE
        showFallback()
    }

    /**
     * Only the first call has any effect; restoreFallback picks between showing the fallback and
     * hiding the whole container.
     */
    fun destroy(restoreFallback: Boolean) {
        if (destroyed) return
        destroyed = true

        mediaView.visibility = View.GONE
        if (restoreFallback) {
            showFallback()
        } else {
            displayingFallback = false
            fallbackViews.forEach { view ->
                view.visibility = View.GONE
            }
            container.visibility = View.GONE
        }
    }

    // The container stays visible only when there are fallback views to show.
    private fun showFallback() {
        displayingFallback = fallbackViews.isNotEmpty()
        fallbackViews.forEach { view ->
            view.visibility = View.VISIBLE
        }
        container.visibility = fallbackViews.isNotEmpty().let { hasFallback ->
            if (hasFallback) View.VISIBLE else View.GONE
        }
    }
}
