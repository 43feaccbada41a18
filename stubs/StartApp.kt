// Start launcher for the README, not a test of the app: it starts the stand-in site (StubSite in this
// folder, not the real site), launches MainActivity in Robolectric with the site setting pointing at
// it, waits past the splash until Home shows, and prints the text Home shows.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.example.physicsfundamentals.stubs

import android.text.Html
import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.physicsfundamentals.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shownTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start() {
        val site = StubSite.start()
        val titles = StubSite.postTitles().map { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }
        // The host's part of a device start: WorkManager (androidx.startup does not run here) and the
        // notification permission granted, so no permission dialog covers Home.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The splash holds for a few seconds, then Main opens on Home, which loads from the site.
            compose.waitUntil(60_000) { shownTexts().any { it in titles } }
            compose.mainClock.advanceTimeBy(3_000)
            compose.waitForIdle()
            val texts = shownTexts()
            println("\n=== Physics Fundamentals: Home (stand-in site at $site) ===")
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
            println("=== Post titles from the stand-in shown on Home: ${titles.filter { it in texts }.joinToString(" | ")} ===\n")
        }
    }
}
