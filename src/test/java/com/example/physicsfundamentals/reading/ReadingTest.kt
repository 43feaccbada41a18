/*
 * Checks how articles are shown and how their links behave under Robolectric. Each test starts the
 * site stub in its reset state, composes a navigation graph, a screen or the HTML renderer, and
 * polls until the expected text appears. It then asserts on laid-out font sizes, link taps,
 * sign-in at the lock barrier, the legal page fallback and the parser's block list. The helpers
 * share the compose rule. waitFor idles the main looper on every poll so that site responses
 * posted there can land. layoutOf reads the laid-out text through a semantics action, and tapLink
 * turns visible link text into a click on the matching child.
 */
package com.example.physicsfundamentals.reading

import org.robolectric.shadows.ShadowLooper
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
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
import com.example.physicsfundamentals.ui.blog.BlogDetailScreen
import com.example.physicsfundamentals.ui.common.ContentBlock
import com.example.physicsfundamentals.ui.common.NativeHtmlRenderer
import com.example.physicsfundamentals.ui.common.formatLatexMathSpan
import com.example.physicsfundamentals.ui.common.parseHtmlToBlocks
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

    /**
     * The rule hosts a plain ComponentActivity, so each test composes its own content, and its
     * activity gives access to the back dispatcher.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Each call builds an unrelated view model, so tests that inspect state afterwards keep the
     * instance they passed to the UI.
     */
    private fun viewModel() = SharedViewModel(DefaultDataRepository(app), AuthManager(app))

    @Before
    fun site() {
        // The stub is reset after starting so each test begins from the same state before adding
        // its own settings or failures.
        StubSite.start()
        StubSite.reset()
    }

    /**
     * Each poll runs pending main-looper work first, then matches any node whose text contains the
     * string; it throws if nothing appears within 15 s.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Substring matching means the node's full text may be longer, but a later assertion fails if
     * more than one node matches.
     */
    private fun node(text: String) = compose.onNode(hasText(text, substring = true))

    /**
     * The semantics action appends the node's layout to the list it is given; first() throws if
     * the node has no text layout.
     */
    private fun layoutOf(node: SemanticsNodeInteraction): TextLayoutResult {
        val results = mutableListOf<TextLayoutResult>()
        node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        return results.first()
    }

    /**
     * This is the size the text was laid out with, after the multiplier, e.g. a 22sp heading at
     * 1.25 gives 27.5sp.
     */
    private fun fontSize(text: String): TextUnit = layoutOf(node(text)).layoutInput.style.fontSize

    /**
     * Taps the link whose text holds [linkText], through its own click action (Robolectric lays
     * text out without real glyph sizes, so a touch at the glyphs finds nothing).
     */
    private fun tapLink(linkText: String) {
        // Scrolling first brings the link's text node into view so that its clickable children can
        // be reached.
        val holder = node(linkText).performScrollTo()
        val text = layoutOf(holder).layoutInput.text
        // The link is found by offset: locate the link text in the full string, sort the link
        // annotations by start, and take the one that spans that offset. For example, in "Read
        // elsewhere or try the projectile lab.", "projectile lab" starts at 26, inside the second
        // annotation, so its index is 1.
        val at = text.text.indexOf(linkText)
        val index = text.getLinkAnnotations(0, text.length).sortedBy { it.start }.indexOfFirst { at in it.start until it.end }
        // This relies on the clickable children being in the same order as the annotations' start
        // offsets. An index of -1 means no link was found, and the lookup fails.
        holder.onChildren().filter(hasClickAction())[index].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun systemBack() {
        // The dispatcher has to be driven on the UI thread; waiting for idle afterwards lets the
        // pop recompose.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun articleBodyRendersItsBlocksAtTheChosenSizeAndItsLinksOpenPostsAndLegalPages() {
        val vm = viewModel()
        // The multiplier is set before composition so the first layout is already scaled.
        vm.setTextSizeMultiplier(1.25f)
        compose.setContent { MainNavigation(vm, BlogDetail(101)) }
        waitFor("What the law says")

        // Heading, paragraph, list, table and equations, all scaled by 1.25.
        assertEquals((22 * 1.25f).sp, fontSize("What the law says"))
        // The paragraph and the list item both expect 20sp, so body text shares one scaled size.
        assertEquals(20.sp, fontSize("The net force on a body"))
        assertEquals(20.sp, fontSize("Force is a vector."))
        compose.onNodeWithText("Mass is a scalar.").assertExists()
        // Each table cell must be its own text node, not part of a joined row string.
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
        // This link points at ?p=102, so the interceptor opens that post rather than a web page.
        tapLink("circular motion")
        waitFor("Centripetal force")
        compose.onNodeWithText("Find the speed.").assertExists()
    }

    /** Opens post 102 with blogs locked for guests; the barrier shows. */
    private fun openLockedArticle(): SharedViewModel {
        // The lock is set before the view model exists, so the settings fetch below reads it.
        StubSite.settings.addProperty("lock_blogs", true)
        val vm = viewModel()
        compose.setContent { PhysicsFundamentalsTheme { BlogDetailScreen(102, vm, {}) } }
        // Settings are fetched after composing, and the barrier text confirms that the lock took
        // effect.
        vm.fetchAppSettings()
        waitFor("Article Locked")
        return vm
    }

    /** Signs in as ada in the open AuthDialog and waits for the article body. */
    private fun signInAndWaitForTheBody() {
        // Fields are matched by their label and a set-text action, so that plain text with the
        // same words is skipped.
        compose.onNode(hasSetTextAction() and hasText("Username or Email")).performTextInput("ada")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("relativity42")
        // "Sign In" can match more than one clickable node; the last one is the dialog's submit
        // button.
        compose.onAllNodes(hasText("Sign In") and hasClickAction()).onLast().performClick()
        waitFor("Centripetal force")
    }

    @Test
    fun lockedArticleAndBookmarkWaitForSignInWhichSavesThePost() {
        // A guest sees the barrier, not the body, and saving asks for a sign-in first.
        val vm = openLockedArticle()
        node("Centripetal force").assertDoesNotExist()
        // As a guest, the save opens the sign-in dialog instead of saving; the body and the saved
        // state follow the sign-in.
        compose.onNodeWithContentDescription("Save Bookmark").performClick()
        signInAndWaitForTheBody()
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithContentDescription("Remove Bookmark").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(vm.isBookmarked(102))
    }

    @Test
    fun signInFromTheLockedBarrierOpensTheArticleWithoutSavingIt() {
        val vm = openLockedArticle()
        compose.onNodeWithText("Sign In").performClick()
        signInAndWaitForTheBody()
        // Waiting until post 101 shows as saved proves the account's bookmarks have synced, so the
        // check on 102 cannot pass too early.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.isBookmarked(101) } // the site's saved post is pulled
        assertFalse(vm.isBookmarked(102))
    }

    @Test
    fun outsideLinksOpenNothingWhileSiteLinksMapToLabsLegalPagesOrNothing() {
        // Each interceptor callback records a tagged entry, so the list shows exactly which route
        // a tap took.
        val opened = mutableListOf<String>()
        compose.setContent {
            PhysicsFundamentalsTheme {
                // The scroll container gives tapLink's performScrollTo a scrollable parent.
                Column(Modifier.verticalScroll(rememberScrollState())) { NativeHtmlRenderer(
                    html = """<p>Read <a href="https://elsewhere.example/x">elsewhere</a> or try the <a href="/simulator/projectile-motion/">projectile lab</a>.</p>""",
                    textSizeMultiplier = 1f,
                    onLinkClick = { url ->
                        WebLinkInterceptor.handleUrl(url, { opened += "post $it" }, { s, _ -> opened += "legal $s" }, { t, u -> opened += "lab $t $u" })
                    }
                ) }
            }
        }
        waitFor("elsewhere")
        tapLink("elsewhere")
        assertEquals(emptyList<String>(), opened)
        // No external activity was started for the outside link.
        assertNull(shadowOf(app).nextStartedActivity)
        tapLink("projectile lab")
        // The relative path is resolved against the site's base address, and the title comes from
        // the slug "projectile-motion".
        assertEquals(listOf("lab Projectile Motion https://lessons-site.example/simulator/projectile-motion/"), opened)

        // The rules behind a tap: non-numeric ?p, terms pages, and the schemes left to the caller.
        opened.clear()
        // A non-numeric ?p is not treated as a post; it reaches the lab callback with the site's
        // name as the title.
        assertTrue(WebLinkInterceptor.handleUrl("/?p=abc", { opened += "post $it" }, { _, _ -> }, { t, _ -> opened += "lab $t" }))
        // "/terms/" maps to the slug terms-and-conditions and the title "Terms & Conditions".
        assertTrue(WebLinkInterceptor.handleUrl("/terms/", { }, { s, t -> opened += "legal $s $t" }, { _, _ -> }))
        // A false result leaves the URL to the caller, and no callback fires.
        assertFalse(WebLinkInterceptor.handleUrl("javascript:alert(1)", { opened += "post $it" }))
        // Another site whose name only ends like the site's, and mail or phone links, open nothing.
        for (url in listOf("https://mylessons-site.example/simulator/x/", "mailto:ada@example.com", "tel:+15550100")) {
            // These return true, meaning they were handled, yet none of them adds an entry to the
            // list.
            assertTrue(WebLinkInterceptor.handleUrl(url, { opened += "post $it" }, { s, _ -> opened += "legal $s" }, { t, _ -> opened += "lab $t" }))
        }
        assertEquals(listOf("lab Physics Fundamentals", "legal terms-and-conditions Terms & Conditions"), opened)
    }

    @Test
    fun legalPageFallsBackToTheBuiltInTextAndAnUnknownPageCanBeRetried() {
        // Every request to the pages endpoint fails until the failures are cleared.
        StubSite.failPaths("wp/v2/pages")
        val vm = viewModel()
        // The slug is observable state, so setting it later recomposes the same screen for another
        // page.
        var slug by mutableStateOf("privacy-policy")
        compose.setContent {
            PhysicsFundamentalsTheme {
                LegalDetailScreen(slug, "Legal", vm, {}, { _, _ -> }, {}, { _, _ -> })
            }
        }
        // The site fails: the repository's own privacy text is shown.
        waitFor("Information We Collect")
        // The site was still asked for the page before the built-in text was used.
        assertTrue(StubSite.requests.any { "pages?slug=privacy-policy" in it })

        // A page with no built-in text shows the error, and Retry loads it once the site is back.
        slug = "about-us"
        waitFor("Unable to load this page")
        // Calling it with no paths clears the failures, so Retry can succeed.
        StubSite.failPaths()
        compose.onNodeWithText("Retry").performClick()
        waitFor("A small stand-in site for physics notes.")
    }

    @Test
    fun parserKeepsListNumbersQuotesCodeCaptionsTablesAndEquationsApart() {
        // The script's text holds a paragraph tag that must not become a block.
        val html = """
            <script>var x = "<p>no</p>";</script>
            <ol start="3"><li>Third &amp; <strong>bold</strong></li><li>Fourth<ul><li>Inner</li></ul></li></ol>
            <blockquote><p>Quoted</p></blockquote>
            <pre><code class="language-python">if a &lt; b:
    print(a)</code></pre>
            <figure><img src="/wp-content/uploads/f.png" alt=""><figcaption>Figure 1</figcaption></figure>
            <table><tr><td>t</td><td>s</td></tr><tr><td>1</td><td><em>4.9</em></td></tr></table>
            <p>Before ${'$'}${'$'}E = mc^2${'$'}${'$'} after<br>next</p><hr>
        """
        val blocks = parseHtmlToBlocks(html, isDark = false, scale = 1f)
        assertEquals(
            listOf(
                ContentBlock.ListItem(3, "Third & bold"), ContentBlock.ListItem(4, "Fourth"), ContentBlock.ListItem(null, "Inner"),
                ContentBlock.BlockQuote("Quoted"), ContentBlock.CodeBlock("if a < b:\n    print(a)", "python"),
                ContentBlock.ImageBlock("/wp-content/uploads/f.png", "Figure 1"),
                ContentBlock.TableBlock(listOf("t", "s"), listOf(listOf("1", "4.9"))),
                ContentBlock.Paragraph("Before"), ContentBlock.MathBlock("E = mc^2"), ContentBlock.Paragraph("after\nnext"),
                ContentBlock.DividerBlock
            ),
            blocks.map {
                // The styled fields are cleared so that equality compares only plain text and
                // structure.
                when (it) { // the styled text is checked below
                    is ContentBlock.ListItem -> it.copy(formattedText = null)
                    is ContentBlock.BlockQuote -> it.copy(formattedText = null)
                    is ContentBlock.Paragraph -> it.copy(formattedText = null)
                    is ContentBlock.TableBlock -> it.copy(formattedRows = emptyList())
                    else -> it
                }
            }
        )
        val third = (blocks[0] as ContentBlock.ListItem).formattedText!!
        // Exactly one span covers "bold", and it must carry bold weight.
        assertEquals(FontWeight.Bold, third.spanStyles.single { third.text.substring(it.start, it.end) == "bold" }.item.fontWeight)

        // Inline LaTeX in a quiz question reads as text, with its scripts raised; a lone $ stays.
        val math = formatLatexMathSpan("Is \\(v = \\frac{d}{t}\\) or \\(x^{2}\\alpha\\) worth $5?", isDark = true)
        // The \( \) delimiters are dropped, \frac{d}{t} becomes d/t, x^{2} becomes x2, \alpha
        // becomes α, and the lone $5 is left as it is.
        assertEquals("Is v = d/t or x2α worth $5?", math.text)
        assertTrue(math.spanStyles.any { it.item.baselineShift != null && math.text.substring(it.start, it.end) == "2" })
    }
}
