/*
 * Wraps a Prebid native media object, creating its views through one of three createView overloads
 * and tracking every live view so that destroy can release them all. The overloads differ only in
 * the listener forwarded to Prebid: none, a click callback, or loaded, failed and click. Once the
 * media is destroyed, each newly created view is destroyed immediately but still returned.
 */
package droom.daro.ad.nativead

import android.content.Context
import android.view.View
import java.util.Collections
import java.util.IdentityHashMap
import org.prebid.mobile.daro.DaroPrebidNativeMedia

class DaroNativeMedia(private val prebidMedia: DaroPrebidNativeMedia) {
    /**
     * Views are tracked by identity, not equals, so two distinct views never count as one.
     */
    private val activeViews = Collections.newSetFromMap(IdentityHashMap<View, Boolean>())
    private var destroyed = false

    internal val data: String
        get() = prebidMedia.data

    fun createView(context: Context): View = prebidMedia.createView(context).also { view ->
        if (destroyed) prebidMedia.destroyView(view) else activeViews.add(view)
    }

    fun createView(context: Context, onClick: () -> Unit): View = prebidMedia.createView(
        context,
        object : DaroPrebidNativeMedia.Listener {
            override fun click() {
                onClick()
            }
        }
    ).also { view ->
        if (destroyed) prebidMedia.destroyView(view) else activeViews.add(view)
    }

    internal fun createView(context: Context, listener: Listener): View = prebidMedia.createView(
        context,
        object : DaroPrebidNativeMedia.Listener {
            override fun loaded() {
                listener.loaded()
            }

            override fun failed() {
                listener.failed()
            }

            override fun click() {
                listener.click()
            }
        }
    ).also { view ->
        if (destroyed) prebidMedia.destroyView(view) else activeViews.add(view)
    }

    fun destroyView(view: View) {
        // Prebid is asked to destroy the view whether or not it was tracked here.
        activeViews.remove(view)
        prebidMedia.destroyView(view)
    }

    internal fun destroy() {
        // Repeat calls return at once, and the views are destroyed from a copy of the set before
        // the set is cleared.
        if (destroyed) return
        destroyed = true
        activeViews.toList().forEach { view -> prebidMedia.destroyView(view) }
        activeViews.clear()
    }

    internal interface Listener {
        fun loaded()
        fun failed()
        fun click()
    }
}
