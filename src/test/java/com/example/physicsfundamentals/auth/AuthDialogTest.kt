/*
 * Drives the sign-in dialog with Compose UI tests under Robolectric against StubSite. Each test
 * checks both the view model's state and what AuthManager persisted. site() starts and resets
 * StubSite, then builds a new SharedViewModel over a real repository and AuthManager bound to the
 * test activity. Results arrive asynchronously, so every wait idles the main looper and then polls
 * the semantics tree until a text appears or disappears, giving up after 15 seconds.
 */
package com.example.physicsfundamentals.auth

import org.robolectric.shadows.ShadowLooper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.auth.AuthManager
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.auth.AuthDialog
import com.example.physicsfundamentals.ui.blog.BlogDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 9: sign in, register and reset the password through AuthDialog against the stand-in site. */
@RunWith(AndroidJUnit4::class)
class AuthDialogTest {

    /**
     * The rule launches a bare ComponentActivity. openDialog and the bookmark test each set their
     * own content on it.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val activity: ComponentActivity get() = compose.activity

    private lateinit var vm: SharedViewModel
    /**
     * These count the dialog's callbacks. Tests that expect no close and no success assert that
     * their sum stays zero.
     */
    private var succeeded = 0
    private var dismissed = 0

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
        // A new view model per test, so no signed-in state carries over in memory from an earlier
        // test.
        vm = SharedViewModel(DefaultDataRepository(activity), AuthManager(activity))
    }

    private fun openDialog() = compose.setContent {
        AuthDialog(vm, onDismiss = { dismissed++ }, onLoginSuccess = { succeeded++ })
    }

    /**
     * hasText also matches a field's label, so this finds the field both before and after text is
     * typed into it.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Each poll first idles Robolectric's main looper so posted UI updates run before the tree is
     * read. waitUntil throws once 15 000 ms pass.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The session as a fresh start of the app would restore it. */
    private fun savedSessionUser() = AuthManager(activity).currentUser.value?.username

    @Test
    fun bookmarkingAsGuestThenSigningInSavesTheSessionAndMakesThePendingBookmark() {
        // Post 102 is opened while signed out, so tapping Save Bookmark brings up the sign-in
        // fields instead of saving at once.
        compose.setContent { BlogDetailScreen(postId = 102, viewModel = vm, onBackClick = {}) }
        waitForText("Circular Motion and Centripetal Force")
        compose.onNodeWithContentDescription("Save Bookmark").performClick()

        field("Username or Email").performTextInput("ada")
        field("Password").performTextInput("relativity42")
        compose.onNodeWithText("Sign In").performClick()
        // The dialog's Welcome Back heading disappearing is the signal that sign-in finished and
        // the dialog closed.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText("Welcome Back")).fetchSemanticsNodes().isEmpty() }

        assertTrue(vm.isLoggedIn.value)
        // A second AuthManager on the same activity reads the stored session, which shows it was
        // written out and not only held in memory.
        assertEquals("ada", savedSessionUser())
        // The site's saved post 101 is pulled, and the article's bookmark is made and pushed.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); StubSite.user("ada")!!.savedBlogIds.contains(102) }
        // The set holds the site's saved 101 together with the pending 102, so the pull did not
        // overwrite the local bookmark.
        assertEquals(setOf(101, 102), vm.bookmarkedPosts.value.map { it.id }.toSet())
        compose.onNodeWithContentDescription("Remove Bookmark").assertExists()
    }

    @Test
    fun emptyFieldAndWrongPasswordShowTheirErrorsAndLeaveAGuest() {
        openDialog()
        field("Username or Email").performTextInput("ada")
        compose.onNodeWithText("Sign In").performClick()
        // With the password still empty the check stays on the device. The message shows and the
        // request log has no login call.
        compose.onNodeWithText("Please fill in all fields").assertExists()
        assertFalse(StubSite.requests.any { "auth/login" in it })

        field("Password").performTextInput("wrong-password")
        compose.onNodeWithText("Sign In").performClick()
        // The second attempt does reach the site, and the site's error text appears in the dialog.
        waitForText("Incorrect username or password.")

        // The button is enabled again after the failure, so no loading state is left stuck.
        compose.onNodeWithText("Sign In").assertIsEnabled()
        assertEquals(0, succeeded + dismissed)
        assertFalse(vm.isLoggedIn.value)
        assertNull(savedSessionUser())
    }

    @Test
    fun registrationCreatesTheAccountAndSignsIn() {
        openDialog()
        // This switches the dialog to registration, whose fields are Username, Email and Password.
        compose.onNodeWithText("Create an account").performClick()
        field("Username").performTextInput("grace")
        field("Email").performTextInput("grace@example.com")
        field("Password").performTextInput("hopper1906")
        compose.onNodeWithText("Register").performClick()
        // The dismiss callback firing once marks the end of registration. The success count is
        // checked only after that.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); dismissed == 1 }

        assertEquals(1, succeeded)
        assertNotNull(StubSite.user("grace"))
        assertEquals("grace", vm.currentUser.value?.username)
        assertEquals("grace", savedSessionUser())
        // The request log shows a user-meta pull after registration.
        assertTrue(StubSite.requests.any { it.startsWith("GET /wp-json/physics-app/v1/user-meta") })
    }

    @Test
    fun localSignInNeedsTheRegisteredPasswordAndLogoutForgetsALegacyAccount() {
        val auth = AuthManager(activity)
        // With nothing registered, any local login fails. After registering, a wrong password
        // still fails and only the exact one succeeds.
        assertTrue(auth.login("anyone", "any-password").isFailure)
        auth.register("kelvin", "kelvin@example.com", "absolute0")
        assertTrue(auth.login("kelvin", "absolute-zero").isFailure)
        assertTrue(auth.login("kelvin", "absolute0").isSuccess)
        auth.logout()

        // An account left by the older app is restored once, and stays signed out after a logout.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.username", "lise").commit()
        // Writing a username into FlutterSharedPreferences alone is enough for a new AuthManager
        // to report it as the session.
        assertEquals("lise", savedSessionUser())
        // A logout through yet another instance is enough: the next fresh read returns null even
        // though the legacy file supplied the name.
        AuthManager(activity).logout()
        assertNull(savedSessionUser())
    }

    @Test
    fun resetRequestShowsTheSiteMessageForUnknownAndKnownEmails() {
        openDialog()
        compose.onNodeWithText("Forgot password?").performClick()
        field("Email").performTextInput("nobody@example.com")
        compose.onNodeWithText("Send Reset Link").performClick()
        // An unknown address gets the site's message, shown unchanged.
        waitForText("No account found with that email address.")

        // The field is cleared first because performTextInput appends to existing text.
        field("Email").performTextClearance()
        // The surrounding spaces are trimmed before sending. resetRequests below records the bare
        // address.
        field("Email").performTextInput(" ada@example.com ")
        compose.onNodeWithText("Send Reset Link").performClick()
        waitForText("Password reset link sent to ada@example.com.")

        compose.onNodeWithText("No account found with that email address.").assertDoesNotExist()
        // The list holds only the trimmed known address.
        assertEquals(listOf("ada@example.com"), StubSite.resetRequests)
        // A reset request neither signs in nor closes the dialog.
        assertEquals(0, succeeded + dismissed)
        assertFalse(vm.isLoggedIn.value)
    }
}
