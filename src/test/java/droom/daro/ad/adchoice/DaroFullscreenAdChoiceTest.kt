/*
 * Tests the AdChoice info button on fullscreen interstitials and the two rules behind it. The UI
 * tests load an interstitial from FullscreenAdServer with a bid that may carry an AdChoice URL,
 * show it, and search the dialog's view tree. The button must replace the renderer's own icon,
 * open a second dialog whose WebView loads the bid's URL, and hide when a later bid drops the URL.
 * The last two tests call DaroAdChoiceMessagePolicy and DaroAdChoicePlacement directly, without
 * loading any ad.
 */
package droom.daro.ad.adchoice

import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.webkit.WebView
import droom.daro.ad.interstitial.DaroInterstitialAdLoader
import droom.daro.ad.interstitial.FullscreenAdServer
import droom.daro.ad.interstitial.RecordingListener
import droom.daro.ad.interstitial.descendants
import droom.daro.ad.interstitial.latestDialog
import droom.daro.ad.interstitial.newActivity
import droom.daro.ad.interstitial.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.views.interstitial.DaroFullscreenChromeView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaroFullscreenAdChoiceTest {
    /**
     * One server per test instance, started in setUp and stopped in tearDown.
     */
    private val server = FullscreenAdServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.stop()

    /** Loads and shows an interstitial whose bid carries [adChoiceUrl]; returns the ad's dialog root. */
    private fun showInterstitial(adChoiceUrl: String?): View {
        // The response must be set before loadAd so that the loader's request receives it.
        server.respondWith(server.inlineVast(), adChoiceUrl = adChoiceUrl)
        val listener = RecordingListener()
        val loader = DaroInterstitialAdLoader(newActivity(), "unit-i", listener)
        loader.loadAd()
        // Waits for the listener's first event and requires it to be the only one, fetchSucceeded.
        waitUntil(what = "load") { listener.events.isNotEmpty() }
        assertEquals(listOf("fetchSucceeded"), listener.events)
        loader.show()
        // After show, the newest dialog is the ad's own; its decor view is the root the tests
        // search.
        return latestDialog()!!.window!!.decorView
    }

    @Test
    fun infoButtonInTheAdOpensTheAdChoiceScreenOnTheBidUrl() {
        val url = "https://example.com/adchoice"
        val adRoot = showInterstitial(url)
        val adDialog = latestDialog()
        // single() also asserts that exactly one chrome view and one info button exist.
        val chrome = adRoot.descendants().filterIsInstance<DaroFullscreenChromeView>().single()
        val button = adRoot.descendants().filterIsInstance<DaroAdChoiceInfoButton>().single()
        assertTrue(button.isShown)
        // Ours takes the renderer's own icon's place; that icon is out of the frame.
        assertNull(chrome.adChoiceButton.parent)

        // The click must open a new dialog rather than reuse the ad's, and that dialog's single
        // WebView must have loaded the bid URL unchanged.
        button.performClick()
        val screen = latestDialog()!!
        assertNotSame(adDialog, screen)
        assertTrue(screen.isShowing)
        val webView = screen.window!!.decorView.descendants().filterIsInstance<WebView>().single()
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun infoButtonFollowsAUrlWithdrawnWhileTheAdShows() {
        val adRoot = showInterstitial("https://example.com/adchoice")
        val button = adRoot.descendants().filterIsInstance<DaroAdChoiceInfoButton>().single()
        // A later bid for the same impression, mapped on a network thread, carries no URL.
        server.respondWith(server.inlineVast(), adChoiceUrl = null)
        val listener = RecordingListener()
        // The second loader uses the same ad unit id and is never shown; only its load runs.
        DaroInterstitialAdLoader(newActivity(), "unit-i", listener).loadAd()

        waitUntil(what = "second load") { listener.events.isNotEmpty() }
        assertEquals(listOf("fetchSucceeded"), listener.events)
        // The first ad's button is hidden once the URL-less bid has been mapped.
        assertFalse(button.isShown)
    }

    @Test
    fun noInfoButtonIsShownWhenTheBidHasNoUrl() {
        val adRoot = showInterstitial(adChoiceUrl = null)
        // The button may still be in the tree; the test only requires that none of them is shown.
        assertTrue(adRoot.descendants().filterIsInstance<DaroAdChoiceInfoButton>().none { it.isShown })
    }

    @Test
    fun closeMessageIsAcceptedOnlyFromTheMainFrameOfTheCampaignOrigin() {
        // of returns a nullable origin, and the !! fails the test on null.
        val origin = DaroAdChoiceOrigin.of("https://example.com/adchoice")!!
        // The defaults describe the accepted case, so each assertion below changes one argument.
        fun accepts(
            source: String = "https://example.com",
            mainFrame: Boolean = true,
            data: String? = "close",
            top: String? = "https://example.com/adchoice",
        ) = DaroAdChoiceMessagePolicy.accepts(origin, Uri.parse(source), mainFrame, data, top)

        assertTrue(accepts())
        // Scheme, host and port must all equal the origin's, the top frame must sit on it too, the
        // message must come from the main frame, and the data must be exactly close.
        assertFalse("other host", accepts(source = "https://evil.example"))
        assertFalse("http", accepts(source = "http://example.com"))
        assertFalse("other port", accepts(source = "https://example.com:8443"))
        assertFalse("top frame elsewhere", accepts(top = "https://evil.example/page"))
        assertFalse("sub-frame", accepts(mainFrame = false))
        assertFalse("other data", accepts(data = "open"))
        assertFalse("no data", accepts(data = null))
    }

    @Test
    fun placementKeepsClearOfInsetsAndObstacles() {
        // Worked numbers: a clear corner gives rightMargin 6 + 4 = 10 and topMargin 10 + 4 = 14.
        // An obstacle with its left edge at 250 lies 300 - 250 = 50 from the right, so the icon
        // sits at 50 + 4 = 54. A full-width obstacle 50 high wraps the icon to 50 + 4 = 54 from
        // the top. In a 70-high host that icon would end at 74, and the clear-corner position is
        // returned instead.
        fun place(vararg obstacles: Rect, hostHeight: Int = 600) = DaroAdChoicePlacement.resolve(
            hostWidth = 300, hostHeight = hostHeight, size = 20, margin = 4,
            insetTop = 10, insetRight = 6, obstacles = obstacles.toList(),
        )
        // Clear corner: inset plus margin on both sides.
        assertEquals(DaroAdChoicePosition(rightMargin = 10, topMargin = 14), place())
        // An obstacle in the row pushes the icon one margin to its left.
        assertEquals(DaroAdChoicePosition(rightMargin = 54, topMargin = 14), place(Rect(250, 0, 290, 40)))
        // A row with no room left wraps the icon below the obstacle...
        assertEquals(DaroAdChoicePosition(rightMargin = 10, topMargin = 54), place(Rect(0, 0, 300, 50)))
        // ...unless there is no room below either.
        assertEquals(DaroAdChoicePosition(rightMargin = 10, topMargin = 14), place(Rect(0, 0, 300, 50), hostHeight = 70))
    }
}
