/*
 * Installs a small AdChoice info button over an ad view and keeps it placed while the ad is on
 * screen. attach() stores a weak reference to the target and the impression id, subscribes
 * refresh() to the observe callback and to the target's window attach state, then calls refresh().
 * refresh() asks urlProvider for the impression's URL and picks a container: the target itself
 * when it is a FrameLayout, else the nearest FrameLayout ancestor that is not a ScrollView type. A
 * pre-draw listener on that container runs reposition() every frame, which either sets corner
 * margins or translates the button over the visible part of the slot. A tap opens a single screen
 * from screenFactory, and detach() tears down the screen, button, listeners and references.
 */
package droom.daro.ad.adchoice

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.interstitial.fullscreenActivityOrNull
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Every collaborator can be swapped through the constructor; the defaults read URLs and change
 * notifications from DaroAdChoiceConfig and add no obstacles, insets or sync hooks. With
 * keepInstalledWhenDisabled the button stays in the container, set to GONE, when no URL exists,
 * instead of being removed.
 */
internal class DaroAdChoiceEntrypoint(
    private val urlProvider: (impressionId: String) -> String? = DaroAdChoiceConfig::urlFor,
    private val screenFactory: DaroAdChoiceScreenFactory = DaroAdChoiceDialogFactory(),
    private val obstacleProvider: (containerView: FrameLayout) -> List<Rect> = { emptyList() },
    private val insetsProvider: (containerView: FrameLayout) -> DaroAdChoiceInsets = { DaroAdChoiceInsets() },
    private val observe: (onUpdate: () -> Unit) -> (() -> Unit) =
        DaroAdChoiceConfig::observe,
    private val onSync: (containerView: FrameLayout) -> Unit = {},
    private val onButtonRemoved: (containerView: FrameLayout) -> Unit = {},
    private val keepInstalledWhenDisabled: Boolean = false,

    // null     = margins are calculated and applied here when the target is the container.
    // non-null = placement is handled by this callback; no margin or geometry is applied here.
    private val fullscreenPlacement: ((containerView: FrameLayout, infoButton: View) -> Unit)? = null,
) {
    private var attachListener: View.OnAttachStateChangeListener? = null
    // Unsubscribe function returned by observe; detach() invokes it once and drops it.
    private var detachCallback: (() -> Unit)? = null
    // Weak so the entrypoint does not keep the ad view alive; once it is cleared, the next
    // refresh() detaches everything.
    private var targetRef: WeakReference<View>? = null

    // The container, the pre-draw listener and the exact ViewTreeObserver it was added to are kept
    // together so removeInfoButton() can undo addInfoButton().
    private var layoutRef: WeakReference<FrameLayout>? = null
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    private var treeObserver: ViewTreeObserver? = null
    private var infoButtonView: DaroAdChoiceInfoButton? = null

    // Whether the ad currently has an AdChoice URL; set by refresh(), read on every pre-draw.
    private var infoVisible: Boolean = false

    // Setting false makes refresh() treat the URL as absent, which dismisses any open screen and
    // removes or hides the button; nothing happens until attach() has set a target.
    var presented: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (targetRef != null) { refresh() }
        }

    private var impressionId: String? = null

    private var screen: DaroAdChoiceScreen? = null
    private var screenUrl: String? = null

    // True only while a button is installed, not merely after attach().
    val isAttached: Boolean get() = infoButtonView != null

    val infoButton: View? get() = infoButtonView

    fun attach(target: View, impressionId: String) {
        // Any earlier binding is cleared first, so a second attach() never leaves a listener or
        // subscription on the old target.
        detach()
        targetRef = WeakReference(target)
        this.impressionId = impressionId

        detachCallback = observe(::refresh)
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                refresh()
            }
            // Only the screen and button go; the subscription and this listener stay, so
            // re-attaching to a window reinstalls the button through refresh().
            override fun onViewDetachedFromWindow(v: View) {
                val activeScreen = screen
                // screen is nulled before dismiss(), so the onDismissed callback no longer sees
                // this screen as current.
                screen = null
                screenUrl = null
                activeScreen?.dismiss()
                removeInfoButton()
            }
        }
        attachListener = listener
        target.addOnAttachStateChangeListener(listener)

        refresh()
    }

    // Each step checks for null first, so calling it with nothing attached changes nothing.
    fun detach() {
        val activeScreen = screen
        screen = null
        screenUrl = null
        activeScreen?.dismiss()
        removeInfoButton()
        detachCallback?.invoke()
        detachCallback = null
        // The listener can only be unhooked while the target is still reachable.
        attachListener?.let { targetRef?.get()?.removeOnAttachStateChangeListener(it) }
        attachListener = null
        targetRef = null
        impressionId = null
        infoVisible = false
    }

    // Checks demand and attaches/removes the info button accordingly.
    // When the ad carries no URL (and keepInstalledWhenDisabled is false) the button is not installed.
    // A lost target or impression id detaches everything.
    internal fun refresh() {
        val target = targetRef?.get()
        val impId = impressionId
        if (target == null || impId == null) { detach(); return }

        // With presented false the URL is treated as null, exactly as if the ad had none.
        val currentUrl = if (presented) urlProvider(impId) else null
        // Any URL change, including to null, dismisses the open screen because it would show a
        // stale URL.
        if (screen != null && currentUrl != screenUrl) {
            val activeScreen = screen
            screen = null
            screenUrl = null
            activeScreen?.dismiss()
        }
        // For example, a null URL with keepInstalledWhenDisabled false removes the button and
        // skips container lookup and repositioning.
        if (currentUrl == null && !keepInstalledWhenDisabled) {
            removeInfoButton()
            return
        }
        // With keepInstalledWhenDisabled and no URL this is false, so the button stays installed
        // but reposition() sets it GONE.
        infoVisible = currentUrl != null

        val direct = target as? FrameLayout
        val container: FrameLayout = direct
            ?: run {
                // A scroller FrameLayout must not become the info-button parent.
                var found: FrameLayout? = null
                var ancestor: ViewParent? = target.parent
                while (ancestor != null) {
                    if (ancestor is FrameLayout) {
                        var allowed = true
                        // A FrameLayout is rejected when its class or any superclass has a simple
                        // name ending in ScrollView, so subclasses of scroll views are skipped
                        // too.
                        var type: Class<*>? = ancestor.javaClass
                        while (type != null) {
                            if (type.simpleName.endsWith("ScrollView")) { allowed = false; break }
                            type = type.superclass
                        }
                        if (allowed) { found = ancestor; break }
                    }
                    ancestor = ancestor.parent
                }
                // No usable ancestor removes the button and returns without repositioning.
                found ?: run { removeInfoButton(); return }
            }

        // A different container means the button must leave the old one before being added to the
        // new one.
        if (layoutRef?.get() !== container) { removeInfoButton() }
        if (infoButtonView == null) { addInfoButton(target, container) }
        reposition()
    }

    // Runs from refresh() and from every pre-draw of the container.
    internal fun reposition() {
        val target = targetRef?.get() ?: return
        val container = layoutRef?.get() ?: return
        val button = infoButtonView ?: return

        // Per-frame sync tick; re-seats the button in the container when it was removed.
        // Runs before the infoVisible gate.
        onSync(container)
        if (button.parent !== container) {
            container.addView(button, button.layoutParams)
        }

        if (!infoVisible) {
            button.visibility = View.GONE
            return
        }

        // Only the container branch sets VISIBLE here; the slot branch decides visibility below.
        if (target === container) {
            button.visibility = View.VISIBLE
        }

        // Target is the container: placement is the callback's responsibility when one is given.
        if (target === container) {
            val placement = fullscreenPlacement
            if (placement != null) {
                placement(container, button)
                return
            }
        }

        // Margin-only sync against the container's corner.
        if (target === container) {
            // Before the first layout the size is zero, so the previous margins are kept.
            if (container.width == 0 || container.height == 0) return
            val insets = insetsProvider(container)
            val position = DaroAdChoicePlacement.resolve(
                hostWidth = container.width,
                hostHeight = container.height,
                size = button.sizePx,
                margin = (4 * container.resources.displayMetrics.density).roundToInt(),
                insetTop = insets.top,
                insetRight = insets.right,
                obstacles = obstacleProvider(container),
            )
            val lp = button.layoutParams as FrameLayout.LayoutParams
            // Layout params are reassigned only when a margin changed, because assigning them
            // requests a layout and this runs on every pre-draw.
            if (lp.rightMargin != position.rightMargin || lp.topMargin != position.topMargin) {
                lp.rightMargin = position.rightMargin
                lp.topMargin = position.topMargin
                button.layoutParams = lp
            }
        } else {
            val bounds = Rect()
            // A slot that is not shown, has no visible rect on screen, or has an empty one hides
            // the button but keeps its space.
            if (!target.isShown || !target.getGlobalVisibleRect(bounds) || bounds.isEmpty) {
                button.visibility = View.INVISIBLE; return
            }

            // Hide the button when the visible part of the slot is too small to hold it.
            if (bounds.width() < button.sizePx + (4 * container.resources.displayMetrics.density).roundToInt() * 2 ||
                bounds.height() < button.sizePx + (4 * container.resources.displayMetrics.density).roundToInt() * 2) {
                // At density 2, sizePx is 40 and the margin 8, so the visible rect must be at
                // least 56px wide and 56px tall.
                button.visibility = View.INVISIBLE; return
            }

            // Offset of the slot's visible rect from the container's origin in window coordinates.
            // obstacleProvider yields container-local rects; subtract dx/dy to get slot-local rects.
            val containerLocation = IntArray(2)
            container.getLocationInWindow(containerLocation)
            // For example, a container at window x 0 and a slot visible from x 300 give scrollDx
            // 300.
            val scrollDx = bounds.left - containerLocation[0]
            val scrollDy = bounds.top - containerLocation[1]

            button.visibility = View.VISIBLE
            val slotObstacles = obstacleProvider(container)
                .map { obstacle -> Rect(obstacle).also { it.offset(-scrollDx, -scrollDy) } }
            val slotPlacement = DaroAdChoicePlacement.resolve(
                hostWidth = bounds.width(),
                hostHeight = bounds.height(),
                size = button.sizePx,
                margin = (4 * container.resources.displayMetrics.density).roundToInt(),
                insetTop = 0,
                insetRight = 0,
                obstacles = slotObstacles,
            )
            // The button sits at the container's top-left, so this moves its left edge to the
            // slot's visible right edge minus margin and size; width 600, dx 100, margin 8 and
            // size 40 give 652.
            button.translationX = (bounds.width() + scrollDx - slotPlacement.rightMargin - button.sizePx).toFloat()
            button.translationY = (slotPlacement.topMargin + scrollDy).toFloat()
        }
    }

    // Called only from refresh() after the old button was removed, so at most one button is
    // installed at a time.
    private fun addInfoButton(target: View, container: FrameLayout) {
        val button = DaroAdChoiceInfoButton(container.context).apply {
            setOnClickListener { showScreen() }
        }
        // Target is the container: top-right corner with 4dp margins.
        // Otherwise top-left with zero margins; reposition() moves it by translation.
        val isFullscreen = target === container
        val margin = (4 * container.resources.displayMetrics.density).roundToInt()
        val initialGravity = if (isFullscreen) Gravity.TOP or Gravity.RIGHT else Gravity.TOP or Gravity.LEFT
        val lp = FrameLayout.LayoutParams(button.sizePx, button.sizePx, initialGravity).apply {
            if (isFullscreen) { topMargin = margin; rightMargin = margin }
        }
        container.addView(button, lp)

        // Returning true lets the frame draw; the listener only repositions.
        val listener = ViewTreeObserver.OnPreDrawListener {
            reposition()
            true
        }
        // The observer is stored because a view's observer can be replaced, which is why removal
        // checks both the stored and the current one.
        val observer = container.viewTreeObserver
        observer.addOnPreDrawListener(listener)
        infoButtonView = button
        layoutRef = WeakReference(container)
        preDrawListener = listener
        treeObserver = observer
    }

    // Fields are cleared before any view work, so a nested call during removal returns early.
    private fun removeInfoButton() {
        val button = infoButtonView ?: return
        val container = layoutRef?.get()
        val listener = preDrawListener
        val observer = treeObserver
        infoButtonView = null
        layoutRef = null
        preDrawListener = null
        treeObserver = null
        if (listener != null && observer != null) {
            val current = container?.viewTreeObserver
            if (observer.isAlive) { observer.removeOnPreDrawListener(listener) }
            if (current != null && current !== observer && current.isAlive) { current.removeOnPreDrawListener(listener) }
        }
        (button.parent as? ViewGroup)?.removeView(button)
        // The callback runs only while the container is still reachable.
        container?.let(onButtonRemoved)
    }

    private fun showScreen() {
        if (screen != null) return
        val impId = impressionId ?: return
        // The URL is read again at tap time, so a URL that disappeared since the last refresh
        // opens nothing.
        val url = urlProvider(impId) ?: return
        val activity = targetRef?.get()?.context?.fullscreenActivityOrNull()
        if (activity == null) {
            DaroLogger.error("DaroAdChoice", "AdChoice screen requires an active Activity context")
            return
        }

        // onDismissed clears state only if this screen is still current, so a late dismiss of a
        // replaced screen does not clear its successor.
        var self: DaroAdChoiceScreen? = null
        val created = screenFactory.create(activity, url, onDismissed = {
            if (screen === self) { screen = null; screenUrl = null }
        }) ?: return
        self = created
        screen = created
        screenUrl = url
        // State is set before show(), so a dismissal fired during show() still finds this screen
        // current and clears it.
        created.show()
    }

    companion object {
        // Bounds are collected via getLocationInWindow() on both the view and the host,
        // then subtracted to yield a host-relative rect.
        fun boundsIn(host: View, view: View?): Rect? {
            // A missing, hidden or zero-sized view yields null.
            if (view == null || !view.isShown || view.width == 0 || view.height == 0) return null
            val hostLoc = IntArray(2)
            host.getLocationInWindow(hostLoc)
            val viewLoc = IntArray(2)
            view.getLocationInWindow(viewLoc)
            // For example, a host at window (0,100) and a 40x40 view at (20,150) give
            // Rect(20,50,60,90).
            val left = viewLoc[0] - hostLoc[0]
            val top = viewLoc[1] - hostLoc[1]
            return Rect(left, top, left + view.width, top + view.height)
        }
    }
}
