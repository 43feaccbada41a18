package com.example.physicsfundamentals.reading

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.BlogDetail
import com.example.physicsfundamentals.MainNavigation
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.theme.PhysicsFundamentalsTheme
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.common.NativeHtmlRenderer
import com.example.physicsfundamentals.ui.common.WebLinkInterceptor
import com.example.physicsfundamentals.ui.legal.LegalDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 10 and 11: an article's rendered body, the links inside it, and the legal page screen. */
@RunWith(AndroidJUnit4::class)
class ReadingTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun viewModel() = SharedViewModel(DefaultDataRepository(app), AuthManager(app))

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun node(text: String) = compose.onNode(hasText(text, substring = true))

    private fun layoutOf(node: SemanticsNodeInteraction): TextLayoutResult {
        val results = mutableListOf<TextLayoutResult>()
        node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        return results.first()
    }

    private fun fontSize(text: String): TextUnit = layoutOf(node(text)).layoutInput.style.fontSize

    /** Taps the middle of [linkText] inside the text that holds it. */
    private fun tapLink(linkText: String) {
        val holder = node(linkText).performScrollTo()
        val layout = layoutOf(holder)
        val at = layout.layoutInput.text.text.indexOf(linkText) + linkText.length / 2
        holder.performTouchInput { click(layout.getBoundingBox(at).center) }
        compose.waitForIdle()
    }

    private fun systemBack() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun articleBodyRendersItsBlocksAtTheChosenSizeAndItsLinksOpenPostsAndLegalPages() {
        val vm = viewModel()
        vm.setTextSizeMultiplier(1.25f)
        compose.setContent { MainNavigation(vm, BlogDetail(101)) }
        waitFor("What the law says")

        // Heading, paragraph, list, table and equations, all scaled by 1.25.
        assertEquals((22 * 1.25f).sp, fontSize("What the law says"))
        assertEquals(20.sp, fontSize("The net force on a body"))
        assertEquals(20.sp, fontSize("Force is a vector."))
        compose.onNodeWithText("Mass is a scalar.").assertExists()
        for (cell in listOf("Quantity", "Unit", "Force", "N", "Mass", "kg")) compose.onNodeWithText(cell).assertExists()
        compose.onNodeWithText("F = m a").assertExists()
        compose.onNodeWithText("Inline: a = F/m").assertExists()

        // The privacy link opens the legal page (the site's own), and its link another one.
        tapLink("privacy policy")
        waitFor("This stand-in site stores only what you send it.")
        tapLink("terms")
        waitFor("Use the articles for study.")
        systemBack()
        systemBack()

        // ?p=102 opens that post.
        waitFor("What the law says")
        tapLink("circular motion")
        waitFor("Centripetal force")
        compose.onNodeWithText("Find the speed.").assertExists()
    }

    @Test
    fun outsideLinksOpenNothingWhileSiteLinksMapToLabsLegalPagesOrNothing() {
        val opened = mutableListOf<String>()
        compose.setContent {
            PhysicsFundamentalsTheme {
                NativeHtmlRenderer(
                    html = """<p>Read <a href="https://elsewhere.example/x">elsewhere</a> or try the <a href="/simulator/projectile-motion/">projectile lab</a>.</p>""",
                    textSizeMultiplier = 1f,
                    onLinkClick = { url ->
                        WebLinkInterceptor.handleUrl(url, { opened += "post $it" }, { s, _ -> opened += "legal $s" }, { t, u -> opened += "lab $t $u" })
                    }
                )
            }
        }
        waitFor("elsewhere")
        tapLink("elsewhere")
        assertEquals(emptyList<String>(), opened)
        assertNull(shadowOf(app).nextStartedActivity)
        tapLink("projectile lab")
        assertEquals(listOf("lab Projectile Motion https://lessons-site.example/simulator/projectile-motion/"), opened)

        // The rules behind a tap: non-numeric ?p, terms pages, and the schemes left to the caller.
        opened.clear()
        assertTrue(WebLinkInterceptor.handleUrl("/?p=abc", { opened += "post $it" }, { _, _ -> }, { t, _ -> opened += "lab $t" }))
        assertTrue(WebLinkInterceptor.handleUrl("/terms/", { }, { s, t -> opened += "legal $s $t" }, { _, _ -> }))
        assertFalse(WebLinkInterceptor.handleUrl("javascript:alert(1)", { opened += "post $it" }))
        assertEquals(listOf("lab Physics Fundamentals", "legal terms-and-conditions Terms & Conditions"), opened)
    }

    @Test
    fun legalPageFallsBackToTheBuiltInTextAndAnUnknownPageCanBeRetried() {
        StubSite.failPaths("wp/v2/pages")
        val vm = viewModel()
        var slug by mutableStateOf("privacy-policy")
        compose.setContent {
            PhysicsFundamentalsTheme {
                LegalDetailScreen(slug, "Legal", vm, {}, { _, _ -> }, {}, { _, _ -> })
            }
        }
        // The site fails: the repository's own privacy text is shown.
        waitFor("Information We Collect")
        assertTrue(StubSite.requests.any { "pages?slug=privacy-policy" in it })

        // A page with no built-in text shows the error, and Retry loads it once the site is back.
        slug = "about-us"
        waitFor("Unable to load this page")
        StubSite.failPaths()
        compose.onNodeWithText("Retry").performClick()
        waitFor("A small stand-in site for physics notes.")
    }
}
