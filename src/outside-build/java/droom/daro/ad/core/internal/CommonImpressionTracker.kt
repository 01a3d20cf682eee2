/*
 * Fires a callback once after at least half of a view stays visible through a 500ms wait.
 * startTracking polls on the main looper every 100ms. Each poll retries while the view has no
 * size, and when ViewUtil reports it visible, a confirming check is queued 500ms later. That check
 * re-tests visibility and either fires onImpressionTracked or returns to polling. Only one
 * runnable is held in pendingCheck at a time, so stopTracking cancels whichever stage is waiting.
 */
package droom.daro.ad.core.internal

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import droom.daro.ad.util.ViewUtil

/**
 * Tracks an impression once at least 50% of the view stays visible for 500ms.
 */
internal class CommonImpressionTracker(
    private val view: View,
    private val onImpressionTracked: () -> Unit
) {
    /**
     * Main looper, so every check reads the view on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Once true, every entry point returns early and no path resets it, so the callback fires at
     * most once per instance.
     */
    private var impressionTracked = false
    private var pendingCheck: Runnable? = null

    /**
     * Starts tracking impressions for the view.
     */
    fun startTracking() {
        // stopTracking leaves this flag false, so calling startTracking again resumes polling.
        if (impressionTracked) return

        Log.d("CommonImpressionTracker", "Starting impression tracking for ${view::class.simpleName}")
        scheduleCheck()
    }

    /**
     * Stops tracking impressions.
     */
    fun stopTracking() {
        Log.d("CommonImpressionTracker", "Stopping impression tracking")
        pendingCheck?.let { handler.removeCallbacks(it) }
    }

    /**
     * Marks the impression as tracked externally.
     */
    fun markAsTracked() {
        Log.d("CommonImpressionTracker", "Marking impression as tracked")
        // Set before cancelling so that a runnable already running cannot schedule another poll.
        impressionTracked = true
        stopTracking()
    }

    private fun scheduleCheck() {
        if (impressionTracked) return

        // Removing the old runnable first keeps a repeated call from leaving two polling loops
        // running.
        pendingCheck?.let { handler.removeCallbacks(it) }
        pendingCheck = Runnable {
            if (!impressionTracked) {
                checkVisibility()
            }
        }
        handler.postDelayed(pendingCheck!!, 100) // Check every 100ms
    }

    private fun checkVisibility() {
        if (impressionTracked) {
            Log.d("CommonImpressionTracker", "Impression already tracked, stopping checks")
            return
        }

        val viewWidth = view.width
        val viewHeight = view.height
        Log.d("CommonImpressionTracker", "View dimensions: ${viewWidth}x${viewHeight}")

        // Zero width or height, for example before layout, keeps polling instead of judging
        // visibility.
        if (viewWidth <= 0 || viewHeight <= 0) {
            Log.d("CommonImpressionTracker", "View has no dimensions yet, retrying in 100ms")
            scheduleCheck()
            return
        }

        val visibilityThreshold = 0.5f // 50% visibility
        val isVisible = ViewUtil.isActuallyVisible(view, visibilityThreshold)

        Log.d("CommonImpressionTracker", "Visibility check - isVisible: $isVisible, threshold: $visibilityThreshold")

        if (isVisible) {
            // View is visible, wait before confirming the impression; kept as the pending check so
            // stopTracking cancels the wait too
            Log.d("CommonImpressionTracker", "View is visible, waiting 500ms for impression")
            // If tracking starts at 0ms and the view is visible at the 100ms poll, this
            // confirmation runs at 600ms.
            pendingCheck = Runnable {
                if (!impressionTracked && ViewUtil.isActuallyVisible(view, visibilityThreshold)) {
                    Log.d("CommonImpressionTracker", "Impression tracked successfully!")
                    impressionTracked = true
                    onImpressionTracked()
                } else if (!impressionTracked) {
                    Log.d("CommonImpressionTracker", "View no longer visible after waiting, continuing checks")
                    scheduleCheck()
                }
            }
            handler.postDelayed(pendingCheck!!, 500L)
        } else {
            // View is not visible, check again
            Log.d("CommonImpressionTracker", "View not visible, continuing checks in 100ms")
            scheduleCheck()
        }
    }
}
