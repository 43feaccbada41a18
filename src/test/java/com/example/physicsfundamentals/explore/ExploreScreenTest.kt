package com.example.physicsfundamentals.explore

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.theme.PhysicsFundamentalsTheme
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.main.MainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job 5 (Explore: paged and filtered blogs, lab tabs, locked tabs) through MainScreen with the
 * real view model and repository against the stand-in site.
 */
@RunWith(AndroidJUnit4::class)
class ExploreScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private lateinit var vm: SharedViewModel
    private val openedPosts = mutableListOf<Int>()
    private val openedLabs = mutableListOf<Pair<String, String>>()

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
    }

    private fun showExplore() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        vm = SharedViewModel(DefaultDataRepository(context), AuthManager(context))
        compose.setContent {
            PhysicsFundamentalsTheme {
                MainScreen(
                    viewModel = vm,
                    onPostClick = { openedPosts += it },
                    onInteractiveClick = { title, url -> openedLabs += title to url }
                )
            }
        }
        compose.onNode(isSelectable() and hasText("Explore")).performClick()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun list() = compose.onNode(hasScrollToIndexAction())

    private fun tab(title: String) = compose.onNode(isSelectable() and hasText(title)).performClick()

    @Test
    fun blogsPageOnAndFilterByCategoryAndSearch() {
        showExplore()
        waitFor("Newton’s Second Law Explained")
        compose.onNodeWithText("Newton’s Second Law Explained").performClick()
        assertEquals(listOf(101), openedPosts)

        // 19 posts: the end of page 1 (15) brings page 2 (4), which is short, so paging stops.
        list().performScrollToIndex(16)
        compose.waitUntil(15_000) { runCatching { list().performScrollToNode(hasText("No more articles")) }.isSuccess }
        (1..14).forEach { list().performScrollToNode(hasText("Practice Problem $it: Kinematics")) }
        assertTrue(StubSite.requests.any { "posts?" in it && "page=2" in it })
        assertFalse(StubSite.requests.any { "page=3" in it })

        // A topic from Home filters by category; the chip shows it and clears it.
        compose.runOnIdle { vm.navigateToExploreTab(0, 3, "Electromagnetism") }
        waitFor("Magnetic Fields Around a Wire")
        compose.onNodeWithText("Ohm’s Law in Simple Circuits").assertExists()
        compose.onNodeWithText("Heat Engines and Efficiency").assertDoesNotExist()
        compose.onNodeWithText("Category: Electromagnetism").performClick()
        waitFor("Heat Engines and Efficiency")
        assertEquals(null, vm.exploreCategoryIdFilter.value)

        // A search typed into the Blogs tab.
        compose.onNode(hasSetTextAction()).performTextInput("kinematics")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor("Search: kinematics")
        waitFor("Practice Problem 1: Kinematics")
        compose.onNodeWithText("Newton’s Second Law Explained").assertDoesNotExist()
        assertTrue(StubSite.requests.any { "search=kinematics" in it })
    }

    @Test
    fun emptyBlogListOffersRetry() {
        StubSite.failPaths("wp/v2/posts")
        showExplore()
        waitFor("No articles found.")
        StubSite.failPaths()
        compose.onNodeWithText("Retry").performClick()
        waitFor("Newton’s Second Law Explained")
    }

    @Test
    fun labTabOpensItsLabAndAGuestLockedTabOpensOnceSignedIn() {
        StubSite.settings.addProperty("lock_games", true)
        showExplore()
        compose.runOnIdle { vm.fetchAppSettings() }
        compose.waitUntil(15_000) { vm.appSettings.value.lockGames }

        tab("Simulators")
        waitFor("Projectile Motion Simulator")
        compose.onNodeWithText("Projectile Motion Simulator").performClick()
        assertEquals(
            listOf("Projectile Motion Simulator" to "${StubSite.url}simulator/projectile-motion-simulator/"),
            openedLabs
        )

        tab("Games")
        compose.onNodeWithText("Games Locked").assertExists()
        compose.onNodeWithText("Friction Escape").assertDoesNotExist()
        compose.onNodeWithText("Sign In").performClick()
        val inDialog = hasAnyAncestor(isDialog())
        compose.onNode(hasSetTextAction() and hasText("Username or Email") and inDialog).performTextInput("ada")
        compose.onNode(hasSetTextAction() and hasText("Password") and inDialog).performTextInput("relativity42")
        compose.onNode(hasText("Sign In") and hasClickAction() and inDialog).performClick()
        waitFor("Friction Escape")
        compose.onNodeWithText("Games Locked").assertDoesNotExist()
        compose.onNodeWithText("Friction Escape").performClick()
        assertEquals("${StubSite.url}game/friction-escape/", openedLabs.last().second)
    }
}
