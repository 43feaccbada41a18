/*
 * Runs Explore's Blogs and lab tabs end to end through ExploreApp against StubSite: paging,
 * category and search filters, an empty load with retry, a lab launch and a tab locked for guests.
 * Each test resets StubSite first, so failPaths and settings changes do not carry over from other
 * tests. Any such change must come before launchToExplore so that the first load already sees it.
 * StubSite.requests logs every request's address, which lets the paging test check which pages
 * were fetched.
 */
package com.example.physicsfundamentals.explore

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.stubs.StubSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 5 (Explore: paged and filtered blogs, lab tabs, locked tabs), from the launcher against the stand-in site. */
@RunWith(AndroidJUnit4::class)
class ExploreScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ExploreApp(compose)

    @Before
    fun site() {
        StubSite.start()
        // Resetting after start gives each test StubSite's starting data, whatever an earlier test
        // changed.
        StubSite.reset()
    }

    @After
    fun close() {
        // The activity is closed after each test so the next launch starts a new one.
        app.close()
    }

    /**
     * Assumes a single node on screen offers scroll-to-index, as onNode requires.
     */
    private fun list() = compose.onNode(hasScrollToIndexAction())

    @Test
    fun blogsPageOnAndFilterByCategoryAndSearch() {
        app.launchToExplore()
        app.waitFor("Newton’s Second Law Explained")

        // 19 posts: the end of page 1 (15) brings page 2 (4), which is short, so paging stops.
        list().performScrollToIndex(16)
        app.scrollTo("No more articles")
        (1..14).forEach { list().performScrollToNode(hasText("Practice Problem $it: Kinematics")) }
        // The request log shows that page 2 was fetched by the posts query and that page 3 was
        // never requested.
        assertTrue(StubSite.requests.any { "posts?" in it && "page=2" in it })
        assertFalse(StubSite.requests.any { "page=3" in it })

        // A topic from Home filters by category; the chip shows it and clears it.
        compose.runOnIdle { app.vm.navigateToExploreTab(0, 3, "Electromagnetism") }
        app.scrollTo("Magnetic Fields Around a Wire")
        app.scrollTo("Ohm’s Law in Simple Circuits")
        // A post outside the category must be gone while the filter holds.
        compose.onNodeWithText("Heat Engines and Efficiency").assertDoesNotExist()
        app.scrollTo("Category: Electromagnetism")
        // Clicking the chip clears the filter: the unfiltered posts come back and the view model's
        // category id returns to null.
        compose.onNodeWithText("Category: Electromagnetism").performClick()
        app.scrollTo("Heat Engines and Efficiency")
        assertEquals(null, app.vm.exploreCategoryIdFilter.value)

        // A search typed into the Blogs tab.
        app.scrollTo("Search articles")
        // The search box is the only node with a set-text action; the IME action submits the
        // query.
        compose.onNode(hasSetTextAction()).performTextInput("kinematics")
        compose.onNode(hasSetTextAction()).performImeAction()
        app.waitFor("Search: kinematics")
        app.scrollTo("Practice Problem 1: Kinematics")
        // The list's end is reached with Newton's post absent, so the list holds only the search
        // results.
        app.scrollTo("No more articles")
        compose.onNodeWithText("Newton’s Second Law Explained").assertDoesNotExist()

        // A card opens its post.
        app.scrollTo("Practice Problem 1: Kinematics")
        compose.onNodeWithText("Practice Problem 1: Kinematics").performClick()
        // This test takes the appearance of 'Refresh Layout' as the sign that the post screen
        // opened.
        app.waitFor("Refresh Layout")
    }

    @Test
    fun emptyBlogListOffersRetry() {
        // Posts requests fail from the very first load on, so the list comes up empty.
        StubSite.failPaths("wp/v2/posts")
        app.launchToExplore()
        app.scrollTo("No articles found.")
        // Failures are lifted before Retry so the retried load gets the posts.
        StubSite.failPaths()
        compose.onNodeWithText("Retry").performClick()
        app.scrollTo("Newton’s Second Law Explained")
    }

    @Test
    fun labTabOpensItsWebViewAndAGuestLockedTabOpensOnceSignedIn() {
        // Set before launch so the settings the splash waits for already lock Games for guests.
        StubSite.settings.addProperty("lock_games", true)
        app.launchToExplore()

        app.exploreTab("Simulators")
        app.scrollTo("Projectile Motion Simulator")
        compose.onNodeWithText("Projectile Motion Simulator").performClick()
        // The web view screen over Main, its launch recorded under the lab's address.
        compose.onNodeWithContentDescription("Reload").assertExists()
        compose.onNodeWithText("Projectile Motion Simulator").assertExists()
        // Stored as the address InteractiveData.sanitizeLaunchUrl gives it.
        assertTrue(app.vm.launchedLabModules.value.any { it.endsWith("/simulator/projectile-motion-simulator/") })
        // Leaves the web view for Explore so the Games tab can be reached.
        app.back()

        app.exploreTab("Games")
        compose.onNodeWithText("Games Locked").assertExists()
        compose.onNodeWithText("Friction Escape").assertDoesNotExist()
        compose.onNodeWithText("Sign In").performClick()
        // Limits matches to the sign-in dialog, whose fields and button share text with the screen
        // behind it.
        val inDialog = hasAnyAncestor(isDialog())
        compose.onNode(hasSetTextAction() and hasText("Username or Email") and inDialog).performTextInput("ada")
        compose.onNode(hasSetTextAction() and hasText("Password") and inDialog).performTextInput("relativity42")
        compose.onNode(hasText("Sign In") and hasClickAction() and inDialog).performClick()
        // Signing in is enough to unlock the tab; the game appears with no relaunch or tab switch.
        app.scrollTo("Friction Escape")
        compose.onNodeWithText("Games Locked").assertDoesNotExist()
    }
}
