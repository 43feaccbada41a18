/*
 * Exercises the Saved and Profile tabs by showing MainScreen in a bare ComponentActivity. Its
 * SharedViewModel is built here on the real DefaultDataRepository and AuthManager, both talking to
 * StubSite. Post and lab clicks go to recording lists, and the lab callback also records the
 * launch in the view model. Sign-in and registration are called on the view model in its own
 * scope, and every wait idles the main looper so those coroutines can finish. The tests cover
 * saving and unsaving, the launched-lab list, reviews, logout, account deletion and resolving lab
 * entries by id or address.
 */
package com.example.physicsfundamentals.profile

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.data.model.InteractiveItem
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.main.MainScreen
import com.example.physicsfundamentals.ui.profile.resolveLabModuleDetails
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Job 7 (Saved tab) and job 8 (Profile tab), through MainScreen with the real view model. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp")
class ProfileTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var vm: SharedViewModel
    private val openedPosts = mutableListOf<Int>()
    private val openedLabs = mutableListOf<Pair<String, String>>()

    @Before
    fun setUp() {
        StubSite.start()
        StubSite.reset()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Built directly rather than through a ViewModelProvider, so each test gets its own
        // instance.
        vm = SharedViewModel(DefaultDataRepository(context), AuthManager(context))
        compose.setContent {
            MainScreen(
                viewModel = vm,
                onPostClick = { openedPosts += it },
                onInteractiveClick = { title, url -> vm.trackLabModuleLaunch(url); openedLabs += title to url }
            )
        }
    }

    /** The view model's coroutines resume on the main looper, which the compose rule leaves paused. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    /**
     * Matches by substring, so a fragment such as 'Second Law Explained' matches the post's full
     * title.
     */
    private fun waitFor(text: String) =
        waitUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passes once nothing on screen contains the text; tests use it to see a sheet or dialog
     * close.
     */
    private fun waitGone(text: String) =
        waitUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun tab(name: String) {
        compose.onNode(isSelectable() and hasText(name)).performClick()
        // Waits for idle so the new tab is composed before the next lookup.
        compose.waitForIdle()
    }

    /** The last clickable node with this text (a dialog's button sits above the screen's). */
    private fun clickLast(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        compose.waitForIdle()
    }

    private fun signIn(login: String = "ada", password: String = "relativity42") {
        var done = false
        // getOrThrow fails the coroutine when login fails, so done stays false and the wait below
        // times out.
        vm.viewModelScope.launch { vm.loginUser(login, password).getOrThrow(); done = true }
        waitUntil { done }
    }

    @Test
    fun guestSignsInFromProfileThenSavedPostIsInSheetAndSavedTabAndUnsaves() {
        tab("Profile")
        compose.onNodeWithText("Guest Scholar").assertExists()
        // The first press opens the dialog; the second, again the last match, is the dialog's own
        // button.
        clickLast("Sign In")
        compose.onNode(hasSetTextAction() and hasText("Username or Email")).performTextInput("ada")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("relativity42")
        clickLast("Sign In")
        // A sign-in from the profile leads to the Saved tab, holding the post pulled from the site.
        waitUntil { compose.onAllNodes(isSelectable() and hasText("Saved") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(vm.isLoggedIn.value)
        waitFor("Second Law Explained")

        tab("Profile")
        // The saved count opens a sheet that lists the saved posts and links to the full tab.
        compose.onNodeWithText("1 saved").performClick()
        waitFor("View Full Saved Tab")
        // The last match is clicked; opening the post records 101 and closes the sheet.
        compose.onAllNodes(hasText("Second Law Explained", substring = true)).onLast().performClick()
        compose.waitForIdle()
        assertEquals(listOf(101), openedPosts)
        waitGone("View Full Saved Tab")

        compose.onNodeWithText("1 saved").performClick()
        waitFor("View Full Saved Tab")
        clickLast("View Full Saved Tab")
        compose.onNode(isSelectable() and hasText("Saved")).assertIsSelected()
        compose.onNodeWithText("Second Law Explained", substring = true).performClick()
        // Each open appends, so opening the same post twice records 101 twice.
        assertEquals(listOf(101, 101), openedPosts)

        // Unsaving empties the local list at once, but ada's saved ids on StubSite change only
        // after the view model's request lands, which is why the last check waits rather than
        // asserts.
        compose.onNodeWithContentDescription("Unsave Article").performClick()
        waitFor("No saved blogs yet")
        assertTrue(vm.bookmarkedPosts.value.isEmpty())
        waitUntil { StubSite.user("ada")!!.savedBlogIds.isEmpty() }
    }

    @Test
    fun launchedLabIsListedInSheetOpensAndIsRemoved() {
        // Launched as the navigation does, with the catalog item's address.
        waitUntil { vm.simulators.value.any { it.title == "Projectile Motion Simulator" } }
        val url = vm.simulators.value.first { it.title == "Projectile Motion Simulator" }.launchUrl
        // Tracked directly rather than by a click, so the list holds exactly this address.
        vm.trackLabModuleLaunch(url)
        tab("Profile")
        compose.onNodeWithText("1 launched").performClick()
        waitFor("Projectile Motion Simulator")
        // Clicking the entry passes its title and the same address, and closes the sheet, whose
        // cancel button is then gone.
        compose.onNodeWithText("Projectile Motion Simulator").performClick()
        assertEquals(listOf("Projectile Motion Simulator" to url), openedLabs)
        waitGone("Cancel active session")

        // The open above tracked the same address again, yet the count is still 1, so a repeat
        // launch adds no second entry.
        compose.onNodeWithText("1 launched").performClick()
        waitFor("Projectile Motion Simulator")
        // Cancelling removes the entry, and both the list and its count drop to 0.
        compose.onNodeWithContentDescription("Cancel active session").performClick()
        waitFor("No labs launched yet")
        assertTrue(vm.launchedLabModules.value.isEmpty())
        assertEquals(0, vm.launchedLabModulesCount.value)
    }

    @Test
    fun reviewSubmittedIsListedAsTheUsersOwn() {
        var registered = false
        // Registers a new user through the view model so the review is posted under that account;
        // a failed registration makes the wait time out.
        vm.viewModelScope.launch { vm.registerUser("grace", "grace@example.com", "hopper123").getOrThrow(); registered = true }
        waitUntil { registered }
        tab("Profile")
        compose.onNodeWithText("Reviews & Ratings").performClick()
        waitFor("Marie")
        // Existing reviews load first, and none of them belongs to the new user, so no YOU tag
        // shows yet.
        compose.onNodeWithText("YOU").assertDoesNotExist()

        // The star's description picks the rating, 4 here, and the single text field takes the
        // comment.
        compose.onNodeWithContentDescription("Rate 4 stars").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Clear and fun labs")
        clickLast("Submit Review")
        waitFor("Thank you for your rating & review!")
        waitFor("Clear and fun labs")
        compose.onNodeWithText("YOU").assertExists()
        // The review StubSite stored, found by its comment, carries the registered user name and
        // the 4-star rating.
        val stored = StubSite.reviews.single { it.get("review_comment").asString == "Clear and fun labs" }
        assertEquals("grace", stored.get("user_name").asString)
        assertEquals(4, stored.get("rating").asInt)
    }

    @Test
    fun logoutBehindItsWarningClearsSavedPostsAndLabs() {
        signIn()
        // Tracked by address without a catalog lookup; the logout must clear it as well.
        vm.trackLabModuleLaunch("${StubSite.url}game/pendulum-master/")
        // Waits for the saved post to load so the logout has something to clear.
        waitUntil { vm.bookmarkedPosts.value.isNotEmpty() }
        tab("Profile")
        waitFor("ada@example.com")
        // The first Logout opens the warning, and the second, the dialog's button, confirms it.
        clickLast("Logout")
        compose.onNodeWithText("saved blogs may be cleared", substring = true).assertExists()
        clickLast("Logout")

        waitFor("Guest Scholar")
        // Both counts return to 0 once the user is signed out.
        compose.onNodeWithText("0 saved").assertExists()
        compose.onNodeWithText("0 launched").assertExists()
        assertTrue(vm.bookmarkedPosts.value.isEmpty())
        assertTrue(vm.launchedLabModules.value.isEmpty())
        tab("Saved")
        compose.onNodeWithText("No saved blogs yet").assertExists()
    }

    @Test
    fun deleteAccountFailureKeepsTheUserSignedInThenSuccessSignsOut() {
        signIn()
        tab("Profile")
        waitFor("ada@example.com")
        waitUntil { vm.bookmarkedPosts.value.isNotEmpty() }
        // Only the delete request fails, so the sign-in and profile should stay as they were.
        StubSite.failPaths("delete-account")
        clickLast("Delete Account")
        compose.onNodeWithText("Permanently Delete Account").assertExists()
        clickLast("Delete Forever")
        // A failed delete closes the dialog but leaves the user signed in and the account on
        // StubSite.
        waitGone("Permanently Delete Account")
        assertTrue(vm.isLoggedIn.value)
        compose.onNodeWithText("ada@example.com").assertExists()
        assertNotNull(StubSite.user("ada"))

        StubSite.failPaths()
        clickLast("Delete Account")
        clickLast("Delete Forever")
        // On success the user is signed out and the account is removed from StubSite.
        waitFor("Account permanently deleted.")
        compose.onNodeWithText("Guest Scholar").assertExists()
        assertFalse(vm.isLoggedIn.value)
        assertNull(StubSite.user("ada"))
        // Nothing of the deleted account's saved posts is left for the next start to restore.
        assertNull(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("physics_prefs", 0).getString("saved_blogs", null))
    }

    @Test
    fun labEntriesResolveByIdOrAddressAndUnknownOnesKeepTheirAddress() {
        // Builds a catalog entry; only the id, title and address differ across the three lists.
        fun item(id: String, title: String, url: String) = InteractiveItem(id, title, "", "", "Mechanics", url)
        val sims = listOf(item("502", "Projectile Motion Simulator", "https://site.test/simulator/projectile-motion-simulator/"))
        val games = listOf(item("512", "Pendulum Master", "https://site.test/game/pendulum-master/"))
        val calcs = listOf(item("521", "Acceleration Calculator", "https://site.test/calculator/acceleration-calculator/"))

        // Id 512 is looked up across every list; found among the games, it yields the game's
        // title, the 'Game' category and the catalog address.
        val byId = resolveLabModuleDetails("512", sims, games, calcs)
        assertEquals(listOf("Pendulum Master", "Game", "https://site.test/game/pendulum-master/"),
            listOf(byId.title, byId.category, byId.canonicalUrl))
        // An address without its final slash still matches the calculator, and the canonical
        // address is the catalog's, with the slash.
        val byUrl = resolveLabModuleDetails("https://site.test/calculator/acceleration-calculator", sims, games, calcs)
        assertEquals(listOf("Acceleration Calculator", "Calculator", "https://site.test/calculator/acceleration-calculator/"),
            listOf(byUrl.title, byUrl.category, byUrl.canonicalUrl))
        // An address found in no list keeps itself. Its title comes from the last path segment,
        // 'wave-tank' giving 'Wave Tank', and its category from the 'simulator' segment.
        val unknown = resolveLabModuleDetails("http://other.test/simulator/wave-tank/", sims, games, calcs)
        assertEquals(listOf("Wave Tank", "Simulator", "http://other.test/simulator/wave-tank/"),
            listOf(unknown.title, unknown.category, unknown.canonicalUrl))
    }
}
