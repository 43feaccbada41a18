/*
 * Launches MainActivity under Robolectric against the site stub and checks what follows the
 * splash: the Home tab, the update screen, notification taps, lab locks and the theme colours. The
 * empty compose rule attaches to the activity that ActivityScenario launches. launchPastSplash
 * holds the compose clock, waits until the settings fetch has reached the activity's
 * SharedViewModel, then advances past the splash. The scenario field lets the helpers reach the
 * activity and lets close() destroy it after each test. Before each launch, the stub is reset and
 * a test WorkManager is installed so that work enqueued at start can be inspected.
 */
package com.example.physicsfundamentals.start

import org.robolectric.shadows.ShadowLooper
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import com.example.physicsfundamentals.data.notification.NotificationSyncManager
import com.google.gson.JsonParser
import org.junit.Assert.assertThrows
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.physicsfundamentals.MainActivity
import com.example.physicsfundamentals.data.model.AppNotification
import com.example.physicsfundamentals.data.notification.NotificationHelper
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.ui.SharedViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 1 (start: splash, Main, update screen, notification taps) and job 2 (the update screen). */
@RunWith(AndroidJUnit4::class)
class AppStartTest {

    /**
     * The empty rule creates no activity; it works with the one the scenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * This stays null until launchPastSplash runs, hence the safe call in close().
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
        // The test WorkManager must be in place before launch, because the splash test reads the
        // periodic sync enqueued at start.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Launches MainActivity with the splash held until the settings fetch has landed (as it does
     * within the splash's 2.5 s on a device), then lets the splash time run out.
     */
    private fun launchPastSplash(intent: Intent = Intent(app, MainActivity::class.java), grant: Boolean = true) {
        // When the permission is not granted, the activity asks for it at run time, which the
        // first test checks.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With auto-advance off, the splash timer cannot expire while the test waits for the
        // fetch.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(intent)
        lateinit var vm: SharedViewModel
        // The provider returns the same view model instance the activity uses.
        scenario!!.onActivity { vm = ViewModelProvider(it)[SharedViewModel::class.java] }
        compose.waitForIdle()
        compose.onNodeWithText("FUNDAMENTALS").assertExists()
        // The update address starts with the stub's base address only once settings from the site
        // have arrived.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.appUpdateInfo.value.updateUrl.startsWith(StubSite.url) }
        // 3 s is longer than the 2.5 s splash, so the splash's timer completes.
        compose.mainClock.advanceTimeBy(3_000)
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        compose.onNodeWithText("FUNDAMENTALS").assertDoesNotExist()
    }

    /**
     * Requiring a selectable node picks the navigation tab, not other text reading "Home".
     */
    private fun homeTab(): SemanticsNodeInteraction = compose.onNode(isSelectable() and hasText("Home"))

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun systemBack() {
        // onActivity runs on the main thread, where the dispatcher must be called.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun splashLeadsToMainOnItsHomeTabAndAsksForTheNotificationPermission() {
        launchPastSplash(grant = false)

        homeTab().assertIsSelected()
        assertTrue(StubSite.requests.any { "app-settings" in it })
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("physics_notification_sync_periodic").get()
        // Exactly one run of the unique periodic sync is enqueued and waiting.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), sync.map { it.state })
        // API 35: POST_NOTIFICATIONS is asked for at run time.
        scenario!!.onActivity {
            assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        }
    }

    @Test
    fun newerSiteVersionLeadsToTheUpdateScreenWhoseBackLeadsToMain() {
        // 9.9.9 is newer than the installed 2.0.3, so the update screen replaces Main after the
        // splash.
        StubSite.settings.addProperty("latest_app_version", "9.9.9")
        StubSite.settings.addProperty("app_update_notes", "Faster labs.")
        launchPastSplash()

        compose.onNodeWithText("Installed version: 2.0.3").assertExists()
        compose.onNodeWithText("Latest version: 9.9.9").assertExists()
        compose.onNodeWithText("Faster labs.").assertExists()
        homeTab().assertDoesNotExist()

        // The download address opens outside the app.
        compose.onNodeWithText("Download Update").performScrollTo().performClick()
        // The shadow records the started view intent instead of leaving the app.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("${StubSite.url}downloads/app-release.apk", view.dataString)

        // Not forced: a back button, and system back swaps the screen for Main.
        compose.onNodeWithContentDescription("Back").assertExists()
        systemBack()
        homeTab().assertIsSelected()
        compose.onNodeWithText("Latest version: 9.9.9").assertDoesNotExist()
    }

    @Test
    fun forcedUpdateOffersNoWayBack() {
        // Versions compare part by part: 2.1 against 2.0.3 differs in the second part, and 1 > 0,
        // so 2.1 is newer.
        StubSite.settings.addProperty("latest_app_version", "2.1")
        StubSite.settings.addProperty("app_update_force", true)
        launchPastSplash()

        compose.onNodeWithText("Latest version: 2.1").assertExists()
        compose.onNode(hasContentDescription("Back")).assertDoesNotExist()
        compose.onNodeWithText("Later").assertDoesNotExist()
        // Back is swallowed on a forced update: the screen stays and the activity does not finish.
        systemBack()
        compose.onNodeWithText("Latest version: 2.1").assertExists()
        homeTab().assertDoesNotExist()
        scenario!!.onActivity { assertFalse(it.isFinishing) }
    }

    @Test
    fun profileUpdateBadgeOpensTheUpdateScreenOverMainAndBackOnlyPopsIt() {
        StubSite.settings.addProperty("latest_app_version", "9.9.9")
        launchPastSplash()
        // "Later" dismisses the update screen and shows Main.
        compose.onNodeWithText("Later").performScrollTo().performClick()

        compose.onNode(isSelectable() and hasText("Profile")).performClick()
        compose.onNodeWithText("App Version", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Latest version: 9.9.9").assertExists()
        // Opened from Profile, the update screen's back button returns to the Profile tab.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNode(isSelectable() and hasText("Profile")).assertIsSelected()

        // Main is the only key left: back goes to the Home tab, then leaves the app.
        systemBack()
        homeTab().assertIsSelected()
        systemBack()
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }

    /** The intent the system notification carries, built by the app's own NotificationHelper. */
    private fun tapIntentOf(notification: AppNotification): Intent {
        NotificationHelper.showNotification(app, notification)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This reads the PendingIntent's saved intent from the last posted notification, i.e. what
        // a tap would launch.
        return shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent
    }

    @Test
    fun notificationForAPostOpensItOverMainAndBackReturnsToMain() {
        val intent = tapIntentOf(AppNotification(id = 3, title = "New article", type = "blog", targetId = 101))
        launchPastSplash(intent)

        waitFor("Second Law")
        homeTab().assertDoesNotExist()
        systemBack()
        homeTab().assertIsSelected()

        // The tapped notice counts as read: Home's bell and the inbox show one unread fewer.
        val bell = hasContentDescription("Notifications")
        // The bell's badge drops to "2" once notice 3 counts as read.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(bell and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(bell).performClick()
        waitFor("2 unread")
        // Only the tapped notice's id is stored as read.
        assertEquals(setOf(3L), NotificationSyncManager.getReadNotificationIds(app))
    }

    @Test
    fun notificationForALabOpensItsAddressInTheWebViewOverMain() {
        val url = "${StubSite.url}simulator/projectile-motion-simulator/"
        val intent = tapIntentOf(AppNotification(id = 2, title = "Projectile Lab", type = "simulator", targetUrl = url))
        launchPastSplash(intent)

        waitFor("Projectile Lab")
        homeTab().assertDoesNotExist()
        systemBack()
        homeTab().assertIsSelected()
    }

    @Test
    fun aGuestMeetsTheLockOfALockedLabKindFromATapAndTheInboxAndSigningInOpensTheLab() {
        val address = "${StubSite.url}game/friction-escape/"
        StubSite.settings.addProperty("lock_games", true)
        // The notice is also registered on the site, so the inbox lists the same game.
        StubSite.addNotification(4, "New game", "game", address)
        launchPastSplash(tapIntentOf(AppNotification(id = 4, title = "New game", type = "game", targetUrl = address)))

        waitFor("Games Locked")
        systemBack()

        // Home lists no labs; the inbox's game notice meets the same lock.
        lateinit var vm: SharedViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[SharedViewModel::class.java] }
        // Waiting for games to load ensures that their absence from Home is caused by the lock,
        // not by a pending fetch.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.games.value.isNotEmpty() }
        val home = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        // Scrolling to a missing node throws an AssertionError, which shows that the locked game
        // is not listed.
        assertThrows(AssertionError::class.java) { home.performScrollToNode(hasText("Friction Escape")) }
        // Scrolling back to the top brings the bell back into view.
        home.performScrollToIndex(0)
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitFor("New game")
        compose.onNodeWithText("New game").performClick()
        waitFor("Games Locked")
        // With no Reload control, the web view has not opened behind the barrier.
        compose.onNodeWithContentDescription("Reload").assertDoesNotExist()

        // Signed in from the barrier, the lab opens in the web view.
        compose.onNodeWithText("Sign In").performClick()
        compose.onNode(hasSetTextAction() and hasText("Username or Email")).performTextInput("ada")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("relativity42")
        compose.onAllNodes(hasText("Sign In") and hasClickAction()).onLast().performClick()
        // The login state is polled directly so the barrier's removal is checked only after
        // sign-in completes.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.isLoggedIn.value }
        compose.waitForIdle()
        compose.onNodeWithText("Games Locked").assertDoesNotExist()
        compose.onNodeWithContentDescription("Reload").assertExists()
    }

    /** The colour Home's title is drawn in. */
    private fun titleColor(): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The layout action is invoked straight from the node's semantics config, outside the
        // interaction API.
        compose.onNodeWithText("Physics Fundamentals").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun homeThemeSwitchShowsTheSiteLightColoursAndBack() {
        // The site sends one primary_text colour per theme; the title's colour shows which one is
        // active.
        StubSite.settings.add("theme_colors", JsonParser.parseString("""{"light":{"primary_text":"#123456"},"dark":{"primary_text":"#ABCDEF"}}"""))
        launchPastSplash()

        // The title starts in the dark colour; each toggle swaps between the dark and light site
        // colours, opaque alpha added.
        assertEquals(Color(0xFFABCDEF), titleColor())
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        assertEquals(Color(0xFF123456), titleColor())
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        assertEquals(Color(0xFFABCDEF), titleColor())
    }
}
