/*
 * Drives ExampleActivity end to end on Robolectric's main looper. It starts a local ad server and
 * points the SDK at it through the daro.baseUrl property. It then waits on the activity's log to
 * decide when loads and clicks have finished. settle is the only way of waiting: it alternates
 * looper idling with short real sleeps so background HTTP threads can finish. showTapAndClose
 * finds each fullscreen ad through the dialogs Robolectric recorded and walks its view tree with
 * findAll.
 */
package droom.daro.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import droom.daro.ad.adchoice.DaroAdChoiceInfoButton
import droom.daro.stubs.adserver.DaroStandInAdServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.views.interstitial.DaroFullscreenChromeView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs [ExampleActivity] under Robolectric against the stand-in ad server, acting as the user:
 * it shows the fullscreen ads, taps each ad once and closes them, then prints the server's tally.
 * Started by the README's example command; it is no test and not in the test run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // The inventory file comes from the example.inventory property, else a path relative to
        // the working directory.
        val inventory = File(System.getProperty("example.inventory") ?: "stubs/adserver/inventory.json")
        val server = DaroStandInAdServer(inventory)
        // start() returns the server's base URL, which must be in daro.baseUrl before the activity
        // sends requests, since the base URL is read from that property.
        System.setProperty("daro.baseUrl", server.start())
        try {
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            // Four onAdFetch lines means banner, interstitial, rewarded and native each reported
            // success or failure; the preview line must arrive as well.
            settle { activity.log.count { it.contains("onAdFetch") } >= 4 && activity.log.any { it.startsWith("[preview]") } }

            // Taps the first WebView inside the banner when one was rendered; without one, nothing
            // is tapped.
            firstWebView(activity.banner)?.performClick()
            activity.nativeView.performClick()
            settle { activity.log.any { it == "[native] onAdClick" } }

            showTapAndClose { activity.interstitial.show() }
            showTapAndClose { activity.rewarded.show() }

            println("[http] the traffic listener heard ${activity.httpLines} lines")
            activity.nativeAd?.destroy()
            // The condition is never true, so this always idles for the full second, letting work
            // posted by destroy run.
            settle(1_000) { false }
        } finally {
            // The server is stopped and its tally printed even when a step above throws.
            server.stop()
            println(server.tally())
        }
    }

    private fun showTapAndClose(show: () -> Unit) {
        val before = ShadowDialog.getShownDialogs().size
        show()
        settle(3_000) { ShadowDialog.getShownDialogs().size > before }
        // No new dialog within 3 s means the ad was not shown, so there is nothing to tap or
        // close.
        if (ShadowDialog.getShownDialogs().size == before) return
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        firstWebView(root)?.performClick()
        // After the button is tapped, the latest dialog is taken to be the AdChoice screen, and
        // its WebView's last loaded URL is printed.
        findAll(root).filterIsInstance<DaroAdChoiceInfoButton>().firstOrNull { it.isShown }?.let { button ->
            println("[adchoice] the AdChoice button is in the ad's dialog")
            button.performClick()
            val screen = ShadowDialog.getLatestDialog()
            println("[adchoice] a tap opens the AdChoice screen on ${firstWebView(screen.window!!.decorView)?.let { shadowOf(it).lastLoadedUrl }}")
            screen.dismiss()
        }
        // Advances the main looper's clock by 30 seconds so that delayed tasks posted within that
        // span run before the close button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        // first() throws when the dialog has no fullscreen chrome view, failing the run.
        findAll(root).filterIsInstance<DaroFullscreenChromeView>().first().closeButton.performClick()
        settle(500) { false }
    }

    /** Idles the main looper until [done] or the time runs out, letting HTTP calls finish. */
    private fun settle(millis: Long = 15_000, done: () -> Boolean) {
        // The deadline is wall-clock time; when done never turns true, the loop just ends and
        // returns without failing.
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Pre-order depth-first walk: a view comes before its children, so firstWebView gives the
     * first WebView met in that order.
     */
    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findAll(group.getChildAt(it)) } } ?: emptyList())

    private fun firstWebView(view: View): WebView? = findAll(view).filterIsInstance<WebView>().firstOrNull()
}
