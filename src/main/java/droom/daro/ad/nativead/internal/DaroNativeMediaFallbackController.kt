/*
 * Switches a container between a media view and a list of fallback views as the media loads or
 * fails. It starts on the fallback, loaded shows the media, failed goes back to the fallback, and
 * once destroyed every later call does nothing.
 */
package droom.daro.ad.nativead.internal

import android.view.View
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class DaroNativeMediaFallbackController(
    private val container: View,
    private val fallbackViews: List<View>,
    private val mediaView: View
) {
    /**
     * True only while at least one fallback view is being shown.
     */
    var isDisplayingFallback: Boolean = false
        private set
    private var destroyed = false

    init {
        mediaView.visibility = View.GONE
        showFallback()
    }

    fun loaded() {
        if (destroyed) return

        isDisplayingFallback = false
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
     * With restoreFallback the fallback is shown again; otherwise the fallback views and the
     * container are all hidden.
     */
    fun destroy(restoreFallback: Boolean) {
        if (destroyed) return
        destroyed = true

        mediaView.visibility = View.GONE
        if (restoreFallback) {
            showFallback()
        } else {
            isDisplayingFallback = false
            fallbackViews.forEach { view ->
                view.visibility = View.GONE
            }
            container.visibility = View.GONE
        }
    }

    // The container stays visible only when there are fallback views to show.
    private fun showFallback() {
        isDisplayingFallback = fallbackViews.isNotEmpty()
        fallbackViews.forEach { view ->
            view.visibility = View.VISIBLE
        }
        container.visibility = if (fallbackViews.isNotEmpty()) View.VISIBLE else View.GONE
    }
}
