/*
 * Checks under Robolectric, with the compose clock paused, that an interactive lab opens in the
 * WebView screen and behaves correctly. The screen is reached by handing MainNavigation an
 * InteractiveWebView key. The WebView is then found in the view tree and read through its
 * Robolectric shadow for the loaded address and its two clients. The test then calls those clients
 * directly to see which links stay in the WebView and how the progress bar follows them. A second
 * test checks that the quiz address gets a _t query, and both tests need StubSite started and
 * reset first so addresses point at the local server.
 */
package com.example.physicsfundamentals.web

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.InteractiveWebView
import com.example.physicsfundamentals.MainNavigation
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.data.model.InteractiveData
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.explore.InteractiveWebViewClient
import com.example.physicsfundamentals.ui.explore.InteractiveWebViewScreen
import com.example.physicsfundamentals.ui.explore.ProgressChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 12: an interactive lab in the WebView screen. */
@RunWith(AndroidJUnit4::class)
class InteractiveWebViewTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val activity: ComponentActivity get() = compose.activity

    @Before
    fun site() {
        // start only creates the server on its first call and returns the same address afterwards;
        // reset then reloads the site data so each test begins with the same users and no failure
        // switches.
        StubSite.start()
        StubSite.reset()
    }

    private fun webView(): WebView {
        // Depth-first walk from the given view that returns the first WebView it meets, or null
        // when the subtree holds none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Settling first lets the composition create the WebView before the walk; the !! makes the
        // test fail at once if none exists.
        compose.waitForIdle()
        return find(activity.window.decorView)!!
    }

    /**
     * With autoAdvance off the clock moves only here: idling before settles pending work, and
     * idling after lets work scheduled up to the new time run.
     */
    private fun advance(ms: Long) {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(ms)
        compose.waitForIdle()
    }

    /**
     * Matches a node whose progress semantics is exactly this fraction of 0..1, so a progress of
     * 40 is expected to appear as 0.4f.
     */
    private fun bar(fraction: Float) = compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(fraction, 0f..1f)))

    /**
     * Hand-built main-frame GET request for the URL, so shouldOverrideUrlLoading can be called
     * without a real navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun labOpensFromItsKeyWithBothClientsThatFilterLinksAndDriveTheBar() {
        val address = "${StubSite.url}simulator/projectile-motion-simulator/"
        val vm = SharedViewModel(DefaultDataRepository(activity), AuthManager(activity))
        // Splash delays and the bar's timers advance only through advance(), which makes the 3 s
        // wait and the later timings exact.
        compose.mainClock.autoAdvance = false
        compose.setContent { MainNavigation(vm, InteractiveWebView("Projectile Lab", address)) }
        advance(3_000)
        compose.onNodeWithText("Projectile Lab").assertExists()

        val web = webView()
        val shadow = shadowOf(web)
        // The launch address goes through sanitizeLaunchUrl before it is loaded, so the raw
        // address is not what the shadow records.
        assertEquals(InteractiveData.sanitizeLaunchUrl(address), shadow.lastLoadedUrl)
        val client = shadow.webViewClient as InteractiveWebViewClient
        val chrome = shadow.webChromeClient as ProgressChromeClient

        // The site's own pages load in place; an outside host and the bare quiz page are kept out.
        assertFalse(client.shouldOverrideUrlLoading(web, request("${StubSite.url}game/friction-escape/")))
        // false keeps the link in the WebView: the quiz page with a query stays, while the bare
        // quiz/ address below is intercepted.
        assertFalse(client.shouldOverrideUrlLoading(web, request("${StubSite.url}quiz/?pq_category=optics")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("data:text/html,<p>x</p>")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/simulator/x/")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("${StubSite.url}quiz/")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:ada@example.com")))

        // Both clients write the screen's progress: the chrome client's 40 shows, a finished page hides the bar.
        compose.runOnUiThread { chrome.onProgressChanged(web, 40) }
        advance(500)
        bar(0.4f).assertExists()
        compose.runOnUiThread { client.onPageFinished(web, address) }
        // Four 250 ms steps give 1 s after the finish; neither 0.4 nor 1 remains, so the bar is
        // hidden rather than filled.
        repeat(4) { advance(250) }
        bar(0.4f).assertDoesNotExist()
        bar(1f).assertDoesNotExist()

        // Reload shows the bar at once and reloads the page; the bar goes after 4 s at the latest.
        compose.onNodeWithContentDescription("Reload").performClick()
        advance(500)
        assertEquals(1, shadow.reloadInvocations)
        // The bar shows 0.15 before any chrome progress arrives; 4000 ms later it is gone without
        // an onPageFinished call, so a timeout hides it.
        bar(0.15f).assertExists()
        advance(4_000)
        bar(0.15f).assertDoesNotExist()

        // Back leaves the lab for Main.
        compose.onNodeWithContentDescription("Explore").performClick()
        advance(1_000)
        compose.onNodeWithText("Projectile Lab").assertDoesNotExist()
        compose.onNode(isSelectable() and hasText("Home")).assertExists()
    }

    @Test
    fun quizAddressIsLoadedWithATimestamp() {
        val address = "${StubSite.url}quiz/"
        compose.setContent { InteractiveWebViewScreen(title = "Quiz", url = address, onBackClick = {}) }
        val loaded = shadowOf(webView()).lastLoadedUrl
        // The escaped sanitized address must be followed by ? or & and then _t= with digits, for
        // example quiz/?_t=123; the loaded URL is the failure message.
        assertTrue(loaded, Regex(Regex.escape(InteractiveData.sanitizeLaunchUrl(address)) + "[?&]_t=\\d+").matches(loaded))
    }
}
