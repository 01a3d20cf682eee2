/*
 * Attaches an info button to a fullscreen ad's dialog each time the renderer reports that the
 * dialog is shown, and takes the renderer's own ad choice buttons out of the view tree while it is
 * there. bind registers the listener. attachToDialog picks a root view and hands it to the
 * entrypoint, which calls back into suppressLegacyIcon and positionInFooter. The removed buttons
 * are kept in detachedButtons and put back by restoreDetachedButtons, either when the entrypoint
 * removes its button or on release. After release, later dialog shows get no button.
 */
package droom.daro.ad.adchoice

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import droom.daro.internal.bid.adchoice.DetachedAdChoiceButton
import droom.daro.ad.interstitial.DaroFullscreenRendererHandle
import kotlin.math.roundToInt
import org.prebid.mobile.rendering.views.interstitial.DaroFullscreenChromeView

internal class DaroFullscreenAdChoice(
    private val impressionId: String,
    urlProvider: (String) -> String? = DaroAdChoiceConfig::urlFor,
    screenFactory: DaroAdChoiceScreenFactory = DaroAdChoiceDialogFactory(),
    observe: (() -> Unit) -> () -> Unit = DaroAdChoiceConfig::observe,
) {
    /**
     * Set only by release; once true, attachToDialog returns null without touching the dialog.
     */
    private var released = false
    /**
     * Each entry holds the container, the view and its original layout params, so a restored
     * button comes back with the same layout.
     */
    private val detachedButtons = mutableListOf<DetachedAdChoiceButton>()

    private val entrypoint = DaroAdChoiceEntrypoint(
        urlProvider = urlProvider,
        screenFactory = screenFactory,
        observe = observe,
        onSync = { container -> suppressLegacyIcon(container) },
        onButtonRemoved = { restoreDetachedButtons() },
        keepInstalledWhenDisabled = true,
        fullscreenPlacement = { container, button -> positionInFooter(container, button) },
    )

    fun bind(renderer: DaroFullscreenRendererHandle) {
        // The listener receives the attached info button, or null when nothing was attached.
        renderer.setDialogShownListener { dialog -> attachToDialog(dialog) }
    }

    private fun attachToDialog(dialog: Dialog): View? {
        if (released) return null
        val decorView = dialog.window?.decorView ?: return null
        // Depth-first, pre-order walk, so the first chrome view in tree order wins when there are
        // several.
        val roots = buildList<DaroFullscreenChromeView> { collectChromeViews(decorView, this) }
        // Prefer the renderer's chrome view, otherwise fall back to the window content frame.
        val rootView = roots.firstOrNull()
            ?: decorView.findViewById<View>(android.R.id.content) as? FrameLayout
            ?: return null
        entrypoint.attach(rootView, impressionId)
        return entrypoint.infoButton
    }

    fun release() {
        released = true
        // Detach comes first so the renderer's buttons return only after the entrypoint's button
        // is gone; calling restore again is harmless because the list is cleared after each pass.
        entrypoint.detach()
        restoreDetachedButtons()
    }

    private fun restoreDetachedButtons() {
        detachedButtons.forEach { detached ->
            if (detached.view.parent == null) {
                detached.container.addView(detached.view, detached.layoutParams)
            }
        }
        detachedButtons.clear()
    }

    // Removes the renderer's own ad choice buttons; they are put back by restoreDetachedButtons.
    private fun suppressLegacyIcon(container: FrameLayout) {
        val chromeViews = mutableListOf<DaroFullscreenChromeView>()
        // Searches from the window root, so chrome views outside the given container are also
        // covered.
        collectChromeViews(container.rootView, chromeViews)
        for (chromeView in chromeViews) {
            val button = chromeView.adChoiceButton
            // Only buttons still directly inside their chrome view are recorded, so repeated syncs
            // add no duplicate entries.
            if (button.parent == chromeView) {
                detachedButtons += DetachedAdChoiceButton(chromeView, button, button.layoutParams)
                chromeView.removeView(button)
            }
        }
    }

    // Places the info button where the renderer's button sits, or in the bottom-end corner above the safe area.
    private fun positionInFooter(container: FrameLayout, button: View) {
        val providerButton = (container as? DaroFullscreenChromeView)?.adChoiceButton
        val target = if (providerButton != null) {
            // Copies the provider button's params, so the info button takes its size, gravity and
            // margins.
            FrameLayout.LayoutParams(providerButton.layoutParams as FrameLayout.LayoutParams)
        } else {
            val density = container.resources.displayMetrics.density
            val insets = container.rootWindowInsets?.let { DaroFullscreenChromeView.safeAreaInsets(it) }
            // Landscape uses only the inset; portrait reserves at least 34dp. With density 2 and
            // no inset, bottomInset is 68 px, size is 40 px and bottomMargin is 12 + 68 = 80 px.
            val bottomInset = if (container.width > container.height) {
                insets?.bottom ?: 0
            } else {
                maxOf(insets?.bottom ?: 0, (34 * density).roundToInt())
            }
            val size = (20 * density).roundToInt()
            FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
                rightMargin = insets?.right ?: 0
                bottomMargin = (6 * density).roundToInt() + bottomInset
            }
        }
        val current = button.layoutParams as FrameLayout.LayoutParams
        // Reassigns only on a real change, because setting layoutParams requests a new layout.
        if (current.width != target.width || current.height != target.height ||
            current.gravity != target.gravity || current.rightMargin != target.rightMargin ||
            current.bottomMargin != target.bottomMargin || current.topMargin != target.topMargin
        ) {
            button.layoutParams = target
        }
    }

    /**
     * Adds the view itself before its children, and keeps searching inside a matching view.
     */
    private fun collectChromeViews(view: View, result: MutableList<DaroFullscreenChromeView>) {
        if (view is DaroFullscreenChromeView) {
            result += view
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                collectChromeViews(view.getChildAt(index), result)
            }
        }
    }
}
