/*
 * Drives the real MainActivity from a cold launch to Explore for Compose UI tests, and gives them
 * helpers to switch tabs, scroll, wait and go back. launchToExplore must run first. It sets up
 * WorkManager and the notification permission, launches the activity, keeps that activity's
 * SharedViewModel in vm, and holds the compose clock still until the site settings arrive. The
 * other helpers rely on the scenario and vm set there, and close ends the activity. Every wait
 * idles Robolectric's main looper on each poll because the view model's coroutines resume there.
 */
package com.example.physicsfundamentals.explore

import org.robolectric.shadows.ShadowLooper
import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.physicsfundamentals.MainActivity
import com.example.physicsfundamentals.stubs.StubSite
import com.example.physicsfundamentals.ui.SharedViewModel
import org.robolectric.Shadows.shadowOf

/** Starts the app as its launcher does, waits out the splash and opens the Explore bottom tab. */
internal class ExploreApp(private val compose: ComposeTestRule) {
    /**
     * Set only by launchToExplore; reading it before that throws.
     */
    lateinit var vm: SharedViewModel
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launchToExplore() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // androidx.startup's provider does not run under Robolectric, and MainActivity starts the sync work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Frozen so the splash cannot end before the settings arrive; the clock is released after
        // the wait below.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario!!.onActivity { vm = ViewModelProvider(it)[SharedViewModel::class.java] }
        compose.waitForIdle()
        // The site's settings (locks included) have landed before the splash ends.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); vm.appUpdateInfo.value.updateUrl.startsWith(StubSite.url) }
        // With the settings in, 3 000 ms of frozen time is advanced to get past the splash, and
        // then the clock runs freely again.
        compose.mainClock.advanceTimeBy(3_000)
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        tab("Explore")
    }

    /**
     * Matches a selectable node with exactly this text, so the click fails if no node or more than
     * one node matches.
     */
    fun tab(title: String) = compose.onNode(isSelectable() and hasText(title)).performClick()

    /** Explore's own tabs sit in a scrolling row. */
    fun exploreTab(title: String) = compose.onNode(isSelectable() and hasText(title)).performScrollTo().performClick()

    /** Scrolls the lazy list until an item with this text is shown (it may still be loading). */
    fun scrollTo(text: String) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper();
        // The scroll throws while no item with this text is in the list yet, so each failure is
        // caught and tried again for up to 15 s.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * Passes when any node shows the text or has a content description equal to it; substring
     * loosens only the text match.
     */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper();
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    fun back() {
        // Goes through the activity's back dispatcher, the path a system back press takes, then
        // waits for the UI to settle.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Does nothing if launchToExplore never ran.
     */
    fun close() = scenario?.close()
}
