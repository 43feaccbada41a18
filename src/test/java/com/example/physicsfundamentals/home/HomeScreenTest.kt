/*
 * Exercises the Home tab and its notification inbox. It launches MainActivity and replaces its
 * content with MainScreen built on that activity's own SharedViewModel. Data therefore comes from
 * the real repository talking to StubSite, while post and lab openings land in lists the tests can
 * assert on. site resets StubSite, grants the notification permission and starts a test
 * WorkManager before any launch, because MainActivity schedules the sync. Waits idle the main
 * looper on each poll so the view model's coroutines can deliver their results. Read state is
 * checked on screen, through NotificationSyncManager's stored ids and through a fresh fetch.
 */
package com.example.physicsfundamentals.home

import org.robolectric.shadows.ShadowLooper
import android.Manifest
import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.physicsfundamentals.MainActivity
import com.example.physicsfundamentals.data.DefaultDataRepository
import com.example.physicsfundamentals.data.notification.NotificationSyncManager
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.theme.PhysicsFundamentalsTheme
import com.example.physicsfundamentals.ui.SharedViewModel
import com.example.physicsfundamentals.ui.main.MainScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 3 and 4: the Home tab (posts, topics and shortcuts into Explore, error and retry) and the
 * notification inbox behind its bell, through MainScreen with the real view model and repository
 * against the stand-in site.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class HomeScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var vm: SharedViewModel
    /**
     * Filled by the MainScreen callbacks set in showHome: post ids in click order, and labs as
     * title-and-address pairs.
     */
    private val openedPosts = mutableListOf<Int>()
    private val openedLabs = mutableListOf<Pair<String, String>>()

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
        // Granted before launch, as ExploreApp does, so the app starts with the notification
        // permission held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // androidx.startup's provider does not run under Robolectric; MainActivity schedules the sync.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun close() {
        scenario?.close()
    }

    /** MainActivity's own view model, with MainScreen shown straight away and its callbacks recorded. */
    private fun showHome() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario!!.onActivity { activity ->
            vm = ViewModelProvider(activity)[SharedViewModel::class.java]
            // setContent replaces MainActivity's own UI with MainScreen alone, so clicks reach the
            // recording callbacks instead of real navigation.
            activity.setContent {
                PhysicsFundamentalsTheme {
                    MainScreen(
                        viewModel = vm,
                        onPostClick = { openedPosts += it },
                        onInteractiveClick = { title, url -> openedLabs += title to url }
                    )
                }
            }
        }
    }

    /**
     * Polls for up to 15 s, idling the main looper each time so pending view model work can
     * finish.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * When several nodes offer scroll-to-index, the first one found is taken as Home's list.
     */
    private fun scrollHomeTo(text: String) =
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

    @Test
    fun homeShowsFeaturedAndRecentPostsAndItsTopicsAndShortcutsOpenExplore() {
        showHome()
        waitFor("Circular Motion and Centripetal Force")
        // The post can match more than once on Home, so the first match is clicked; the callback
        // must record its id, 101.
        compose.onAllNodes(hasText("Newton’s Second Law Explained")).onFirst().performClick()
        assertEquals(listOf(101), openedPosts)
        scrollHomeTo("Ohm’s Law in Simple Circuits")

        // A topic from the site's categories: Explore's blogs filtered to that category.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.categories.value.isNotEmpty() }
        scrollHomeTo("Electromagnetism")
        // Tapping a topic selects the Explore bottom tab and sets the category filter to that
        // category's id: 3 for Electromagnetism in StubSite's data.
        compose.onNodeWithText("Electromagnetism").performClick()
        compose.onNode(isSelectable() and hasText("Explore")).assertIsSelected()
        assertEquals(3, vm.exploreCategoryIdFilter.value)
        waitFor("Ohm’s Law in Simple Circuits")
        // A post outside the category is absent while the filter holds.
        compose.onNodeWithText("Heat Engines and Efficiency").assertDoesNotExist()

        // A shortcut: its Explore tab.
        compose.onNode(isSelectable() and hasText("Home")).performClick()
        scrollHomeTo("Games")
        // Only clickable nodes count, and the first is taken when several show 'Games'.
        compose.onAllNodes(hasText("Games") and hasClickAction()).onFirst().performClick()
        // The shortcut selects bottom tab 1 and Explore tab 2, and it clears the filter of 3 left
        // by the earlier topic tap.
        assertEquals(1, vm.selectedBottomTabIndex.value)
        assertEquals(2, vm.selectedExploreTab.value)
        assertEquals(null, vm.exploreCategoryIdFilter.value)
    }

    @Test
    fun siteDownShowsTheErrorAndRetryLoadsThePosts() {
        // Every path under /wp-json/ fails, so Home's first load fails as a whole.
        StubSite.failPaths("/wp-json/")
        showHome()
        waitFor("Couldn't load content")
        // Failures are cleared before Retry, so the reload succeeds and the error text must then
        // be gone.
        StubSite.failPaths()
        compose.onNodeWithText("Retry").performClick()
        waitFor("Circular Motion and Centripetal Force")
        compose.onNodeWithText("Couldn't load content").assertDoesNotExist()
    }

    @Test
    fun bellCountsUnreadAndTheInboxMarksOneOnOpenAndAllOnTheButton() {
        showHome()
        // The bell node carries both its description and the unread count as text, so one combined
        // matcher checks both.
        val bell = hasContentDescription("Notifications")
        // StubSite starts with three unread notices, and the bell shows 3 once they are fetched.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(bell and hasText("3")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(bell).performClick()
        waitFor("Welcome")
        compose.onNodeWithText("New simulator").assertExists()
        compose.onNodeWithText("3 unread").assertExists()

        // Opening a notice marks it read, closes the sheet and opens its post.
        compose.onNodeWithText("New article: Newton's Second Law").performClick()
        compose.waitForIdle()
        assertEquals(listOf(101), openedPosts)
        compose.onNodeWithText("Welcome").assertDoesNotExist()
        compose.onNode(bell and hasText("2")).assertExists()
        assertEquals(setOf(3L), NotificationSyncManager.getReadNotificationIds(app))

        // The lab notice opens its address in the web view.
        compose.onNode(bell).performClick()
        waitFor("New simulator")
        compose.onNodeWithText("New simulator").performClick()
        compose.waitForIdle()
        // The callback gets the notice's title and an address made of StubSite.url plus the
        // simulator path.
        assertEquals(listOf("New simulator" to "${StubSite.url}simulator/projectile-motion-simulator/"), openedLabs)

        // Mark all read empties the count; the read state outlives the next refresh.
        compose.onNode(bell).performClick()
        // Notices 3 and 2 were read by opening them, which leaves one unread.
        waitFor("1 unread")
        compose.onNodeWithContentDescription("Mark all read").performClick()
        compose.onNodeWithText("All caught up").assertExists()
        // Mark all read stores every id, 1 to 3, and the inbox shows it is empty.
        assertEquals(setOf(1L, 2L, 3L), NotificationSyncManager.getReadNotificationIds(app))
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Welcome").assertDoesNotExist()
        // A fresh repository fetches the notices again from StubSite, and each comes back read, in
        // line with the ids NotificationSyncManager stored.
        val refetched = runBlocking { DefaultDataRepository(app).fetchNotifications() }
        assertEquals(listOf(true, true, true), refetched.map { it.isRead })
    }
}
